/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/**
 * One DNS request handed to a {@link LocalDNSTransport}. The transport answers with exactly one of
 * {@link #success}, {@link #rawSuccess} or {@link #errorCode}; the stand-in only records it (it
 * sends no DNS requests of its own).
 */
public final class ExchangeContext {
    private Func cancelCallback;
    private String addresses;
    private byte[] rawAnswer;
    private int rcode = -1;

    /** Registers what to run if the request is cancelled (the stand-in never cancels one). */
    public synchronized void onCancel(Func callback) {
        cancelCallback = callback;
    }

    /** Answer of a lookup: the addresses, one a line. */
    public synchronized void success(String result) {
        addresses = result;
        rcode = 0;
    }

    /** Answer of a raw exchange: the DNS response message. */
    public synchronized void rawSuccess(byte[] result) {
        rawAnswer = result;
        rcode = 0;
    }

    /** The request failed with this DNS response code. */
    public synchronized void errorCode(int code) {
        rcode = code;
    }
}
