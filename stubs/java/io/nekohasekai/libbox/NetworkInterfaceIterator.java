/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** The platform's network interfaces, as listed by {@link PlatformInterface#getInterfaces}. */
public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
