/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/**
 * What a {@link CommandClient} receives. The stand-in calls connected/disconnected, clearLogs,
 * setDefaultLogLevel and writeLogs (command {@link Libbox#CommandLog}), writeStatus
 * ({@link Libbox#CommandStatus}), initializeClashMode and updateClashMode
 * ({@link Libbox#CommandClashMode}); never writeGroups or writeConnectionEvents.
 */
public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void setDefaultLogLevel(int level);

    void writeLogs(LogIterator messageList);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);
}
