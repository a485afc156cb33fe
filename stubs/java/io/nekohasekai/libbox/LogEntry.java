/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

/**
 * One log line. Levels: 0 panic, 1 fatal, 2 error, 3 warn, 4 info, 5 debug, 6 trace.
 */
public final class LogEntry {
    private final int level;
    private final String message;

    LogEntry(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public int getLevel() { return level; }

    public String getMessage() { return message; }
}
