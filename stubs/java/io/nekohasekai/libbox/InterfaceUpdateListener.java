/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/** Told by the platform which interface is the default route ("" and -1 when there is none). */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive,
                                boolean isConstrained) throws Exception;
}
