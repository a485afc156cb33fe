/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/**
 * What the core asks of the platform. Of these the stand-in calls only {@link #openTun}, when a
 * service whose config has a tun inbound starts.
 */
public interface PlatformInterface {
    /** Builds the TUN device from the options and returns its file descriptor. */
    int openTun(TunOptions options) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    boolean useProcFS();

    boolean includeAllNetworks();

    boolean underNetworkExtension();

    void sendNotification(Notification notification) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    void clearDNSCache();

    void registerMyInterface(String name);

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;
}
