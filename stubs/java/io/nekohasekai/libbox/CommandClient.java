/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A client of the running {@link CommandServer}. Once connected it gets what its options subscribe
 * to: the log backlog and new lines, a status report every statusInterval (on its own daemon
 * thread), the clash modes. A standalone client (no handler) only sends one-off commands.
 * A handler that throws loses that one delivery; the client stays connected.
 */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private CommandServer server;
    private ScheduledExecutorService ticker;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /** Attaches to the running command server; throws when none runs. */
    public void connect() throws Exception {
        if (handler == null) throw new IllegalStateException("a standalone client does not connect");
        CommandServer target = Libbox.listeningServer();
        if (target == null) throw new IOException("command server is not running");
        synchronized (this) {
            if (server != null) return;
            server = target;
        }
        deliver(handler::connected);
        try {
            target.attach(this);
        } catch (IOException e) {
            synchronized (this) {
                if (server == target) server = null;
            }
            deliver(() -> handler.disconnected(e.getMessage()));
            throw e;
        }
        if (options.has(Libbox.CommandStatus)) startTicker(target);
    }

    /** Detaches; nothing more is delivered. */
    public void disconnect() {
        CommandServer from;
        synchronized (this) {
            from = server;
            server = null;
            stopTicker();
        }
        if (from != null) from.detach(this);
    }

    /** Switches the running service's clash mode; throws when no service runs or the mode is unknown. */
    public void setClashMode(String mode) throws Exception {
        CommandServer target;
        synchronized (this) {
            target = server;
        }
        if (target == null) target = Libbox.listeningServer();
        if (target == null) throw new IOException("command server is not running");
        target.selectClashMode(mode);
    }

    void welcome(List<LogEntry> backlog, int level, List<String> modes, String mode) {
        if (options.has(Libbox.CommandLog)) {
            deliver(handler::clearLogs);
            deliver(() -> handler.setDefaultLogLevel(level));
            if (!backlog.isEmpty()) deliver(() -> handler.writeLogs(new LogList(backlog)));
        }
        if (modes != null) clashModes(modes, mode);
    }

    void logs(List<LogEntry> entries) {
        if (options.has(Libbox.CommandLog)) deliver(() -> handler.writeLogs(new LogList(entries)));
    }

    void clashModes(List<String> modes, String mode) {
        if (options.has(Libbox.CommandClashMode)) deliver(() -> handler.initializeClashMode(new StringList(modes), mode));
    }

    void clashModeChanged(String mode) {
        if (options.has(Libbox.CommandClashMode)) deliver(() -> handler.updateClashMode(mode));
    }

    void serverClosed() {
        synchronized (this) {
            server = null;
            stopTicker();
        }
        deliver(() -> handler.disconnected("command server closed"));
    }

    private synchronized void startTicker(CommandServer target) {
        if (server != target || ticker != null) return;
        long interval = options.getStatusInterval() > 0 ? options.getStatusInterval() : 1_000_000_000L;
        ticker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "libbox-status");
            thread.setDaemon(true);
            return thread;
        });
        ticker.scheduleAtFixedRate(() -> deliver(() -> handler.writeStatus(target.status())),
                0, interval, TimeUnit.NANOSECONDS);
    }

    private void stopTicker() {
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
    }

    private static void deliver(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            // The handler's failure is its own; the connection goes on.
        }
    }
}
