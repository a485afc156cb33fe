/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.util.LinkedHashSet;
import java.util.Set;

/** Which commands a {@link CommandClient} subscribes to ({@code Libbox.Command*}) and how often status comes. */
public final class CommandClientOptions {
    private final Set<Integer> commands = new LinkedHashSet<>();
    private long statusInterval = 1_000_000_000L;

    public void addCommand(int command) {
        commands.add(command);
    }

    /** Nanoseconds between two status reports. */
    public long getStatusInterval() { return statusInterval; }
    public void setStatusInterval(long statusInterval) { this.statusInterval = statusInterval; }

    boolean has(int command) {
        return commands.contains(command);
    }
}
