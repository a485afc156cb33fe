/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** One network interface of the platform, filled in by {@link PlatformInterface#getInterfaces}. */
public final class NetworkInterface {
    private String name;
    private int index;
    private int type;
    private int mtu;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private int flags;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }

    /** 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other. */
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }

    public int getMTU() { return mtu; }
    public void setMTU(int mtu) { this.mtu = mtu; }

    /** Addresses as prefixes ("192.168.1.2/24"). */
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator addresses) { this.addresses = addresses; }

    public StringIterator getDNSServer() { return dnsServer; }
    public void setDNSServer(StringIterator dnsServer) { this.dnsServer = dnsServer; }

    /** IFF_* bits. */
    public int getFlags() { return flags; }
    public void setFlags(int flags) { this.flags = flags; }

    public boolean getMetered() { return metered; }
    public void setMetered(boolean metered) { this.metered = metered; }
}
