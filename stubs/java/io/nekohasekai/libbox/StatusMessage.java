/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/**
 * A status report. The stand-in forwards no traffic and holds no connections, so traffic and
 * connection counts are always zero; memory is the JVM's heap in use.
 */
public final class StatusMessage {
    private final long memory;
    private final int connectionsIn;
    private final int connectionsOut;
    private final long uplink;
    private final long downlink;
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(long memory, int connectionsIn, int connectionsOut, long uplink, long downlink,
                  long uplinkTotal, long downlinkTotal) {
        this.memory = memory;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    /** Bytes in use. */
    public long getMemory() { return memory; }

    public int getConnectionsIn() { return connectionsIn; }

    public int getConnectionsOut() { return connectionsOut; }

    /** Bytes per second sent. */
    public long getUplink() { return uplink; }

    /** Bytes per second received. */
    public long getDownlink() { return downlink; }

    public long getUplinkTotal() { return uplinkTotal; }

    public long getDownlinkTotal() { return downlinkTotal; }
}
