/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** The platform's own resolver, given to the core by {@link PlatformInterface#localDNSTransport}. */
public interface LocalDNSTransport {
    /** True when {@link #exchange} takes whole DNS messages, false when only {@link #lookup} works. */
    boolean raw();

    void exchange(ExchangeContext context, byte[] message) throws Exception;

    /** network is the address family wanted, domain the name to resolve. */
    void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
