/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The core's command server and the service it runs. {@link #start} makes it reachable by
 * {@link CommandClient}s; {@link #startOrReloadService} checks the config, opens the TUN through
 * {@link PlatformInterface#openTun} when the config has a tun inbound, and takes the log level and
 * clash modes from it. No traffic is forwarded: status reports carry zero traffic.
 */
public final class CommandServer {
    private static final int LOG_BACKLOG = 300;

    /** Kept for commands a client may send (stop, reload); the stand-in's clients send none. */
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<CommandClient> clients = new ArrayList<>();
    private final ArrayDeque<LogEntry> logs = new ArrayDeque<>();
    private boolean started;
    private boolean closed;
    private boolean serviceRunning;
    private int logLevel = 4;
    private List<String> clashModes = Collections.emptyList();
    private String clashMode = "";

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        synchronized (this) {
            if (closed) throw new IllegalStateException("command server is closed");
            if (started) return;
            Libbox.listen(this);
            started = true;
        }
    }

    /** Starts the service with this config, or restarts it when one runs. */
    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        JSONObject config = Libbox.parseConfig(configContent);
        TunOptions tun = TunOptions.fromConfig(config);
        List<String> modes = Libbox.clashModes(config);
        boolean reload;
        synchronized (this) {
            if (!started || closed) throw new IllegalStateException("command server is not started");
            reload = serviceRunning;
            serviceRunning = false;
        }
        int fd = -1;
        if (tun != null) {
            if (platform == null) throw new IllegalStateException("the config has a tun inbound but there is no platform");
            fd = platform.openTun(tun);
            if (fd < 0) throw new IOException("openTun gave no file descriptor");
        }
        String mode;
        synchronized (this) {
            serviceRunning = true;
            logLevel = Libbox.logLevel(config);
            String kept = reload ? find(modes, clashMode) : null;
            clashModes = modes;
            clashMode = kept != null ? kept : modes.get(0);
            mode = clashMode;
        }
        log(4, reload ? "service reloaded" : "service started");
        if (tun != null) log(4, "tun opened: fd " + fd + ", mtu " + tun.getMTU());
        log(3, "stand-in core: no proxy engine, traffic is not forwarded");
        for (CommandClient client : clients()) client.clashModes(modes, mode);
    }

    /** Stops the service; the TUN descriptor stays the platform's to close. */
    public void closeService() {
        synchronized (this) {
            if (!serviceRunning) return;
            serviceRunning = false;
        }
        log(4, "service closed");
    }

    /** Stops the service and the server, and disconnects every client. */
    public void close() {
        closeService();
        List<CommandClient> attached;
        synchronized (this) {
            if (closed) return;
            closed = true;
            started = false;
            Libbox.unlisten(this);
            attached = new ArrayList<>(clients);
            clients.clear();
        }
        for (CommandClient client : attached) client.serverClosed();
    }

    /** The current clash mode ("" while no service runs). */
    public synchronized String getClashMode() {
        return serviceRunning ? clashMode : "";
    }

    /** The running service's clash modes, the default first. */
    public synchronized StringIterator getClashModeList() {
        return new StringList(serviceRunning ? clashModes : Collections.<String>emptyList());
    }

    void attach(CommandClient client) throws IOException {
        List<LogEntry> backlog;
        List<String> modes;
        String mode;
        int level;
        synchronized (this) {
            if (!started || closed) throw new IOException("command server is not running");
            clients.add(client);
            backlog = new ArrayList<>(logs);
            modes = serviceRunning ? clashModes : null;
            mode = clashMode;
            level = logLevel;
        }
        client.welcome(backlog, level, modes, mode);
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    void selectClashMode(String mode) {
        String chosen;
        synchronized (this) {
            if (!serviceRunning) throw new IllegalStateException("no service is running");
            chosen = find(clashModes, mode);
            if (chosen == null) throw new IllegalArgumentException("unknown clash mode: " + mode);
            if (chosen.equals(clashMode)) return;
            clashMode = chosen;
        }
        log(4, "clash mode changed to " + chosen);
        for (CommandClient client : clients()) client.clashModeChanged(chosen);
    }

    StatusMessage status() {
        Runtime runtime = Runtime.getRuntime();
        return new StatusMessage(runtime.totalMemory() - runtime.freeMemory(), 0, 0, 0, 0, 0, 0);
    }

    private void log(int level, String message) {
        LogEntry entry = new LogEntry(level, message);
        synchronized (this) {
            if (level > logLevel) return;
            logs.addLast(entry);
            if (logs.size() > LOG_BACKLOG) logs.removeFirst();
        }
        for (CommandClient client : clients()) client.logs(Collections.singletonList(entry));
    }

    private synchronized List<CommandClient> clients() {
        return new ArrayList<>(clients);
    }

    private static String find(List<String> modes, String mode) {
        if (mode == null) return null;
        for (String known : modes) {
            if (known.equalsIgnoreCase(mode)) return known;
        }
        return null;
    }
}
