/*
 * Stand-in for libbox (io.nekohasekai.libbox), the sing-box core, which is a Go engine and is not
 * built here. It keeps the command server and client lifecycle, opens the TUN through the
 * platform, reports status, log lines and the clash mode, and checks configs; it routes no
 * packets, runs no proxy protocol, resolves nothing and does no URL tests.
 */
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Entry points. There is no socket: a started {@link CommandServer} is registered in this process
 * (one at a time) and {@link CommandClient}s reach it directly.
 */
public final class Libbox {
    /** Command: log lines (clearLogs, setDefaultLogLevel, writeLogs). */
    public static final int CommandLog = 0;
    /** Command: a status report every statusInterval (writeStatus). */
    public static final int CommandStatus = 1;
    /** Command: the clash modes (initializeClashMode, updateClashMode). */
    public static final int CommandClashMode = 2;

    private static boolean setupDone;
    private static boolean memoryLimit;
    private static CommandServer listening;

    private Libbox() {
    }

    /** Creates the base, working and temp folders; needed before {@link #newCommandServer}. */
    public static void setup(SetupOptions options) throws Exception {
        if (options == null) throw new IllegalArgumentException("missing setup options");
        if (options.getBasePath() == null || options.getBasePath().isEmpty()) {
            throw new IllegalArgumentException("missing base path");
        }
        for (String path : new String[]{options.getBasePath(), options.getWorkingPath(), options.getTempPath()}) {
            if (path == null || path.isEmpty()) continue;
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + path);
        }
        synchronized (Libbox.class) {
            setupDone = true;
        }
    }

    /** Kept only: the stand-in holds no buffers to limit. */
    public static synchronized void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
    }

    public static String version() {
        return "stand-in";
    }

    public static CommandServer newCommandServer(CommandServerHandler handler,
                                                 PlatformInterface platformInterface) {
        synchronized (Libbox.class) {
            if (!setupDone) throw new IllegalStateException("libbox is not set up");
        }
        return new CommandServer(handler, platformInterface);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        if (handler == null) throw new IllegalArgumentException("missing client handler");
        return new CommandClient(handler, options == null ? new CommandClientOptions() : options);
    }

    /** A client for one-off commands (setClashMode) to the running server; it does not connect. */
    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }

    /** Throws when content is not a config the stand-in can start. */
    public static void checkConfig(String content) throws Exception {
        parseConfig(content);
    }

    /**
     * Parses a config: one JSON object; "log", "dns", "route", "experimental" objects when present;
     * "inbounds" and "outbounds" lists of objects, each with a "type" and a tag used once; route and
     * dns "rules" lists of objects; a known log level; IP prefixes in the tun inbound.
     */
    static JSONObject parseConfig(String content) throws Exception {
        if (content == null || content.trim().isEmpty()) throw new IllegalArgumentException("empty config");
        JSONTokener tokener = new JSONTokener(content);
        Object value = tokener.nextValue();
        if (!(value instanceof JSONObject)) throw new IllegalArgumentException("config is not a JSON object");
        if (tokener.nextClean() != 0) throw new IllegalArgumentException("unexpected text after the config");
        JSONObject config = (JSONObject) value;
        for (String key : new String[]{"log", "dns", "route", "experimental"}) {
            if (config.has(key) && config.optJSONObject(key) == null) {
                throw new IllegalArgumentException("\"" + key + "\" is not an object");
            }
        }
        checkTypedList(config, "inbounds");
        checkTypedList(config, "outbounds");
        checkObjectList(config.optJSONObject("route"), "route.rules");
        checkObjectList(config.optJSONObject("dns"), "dns.rules");
        logLevel(config);
        TunOptions.fromConfig(config);
        return config;
    }

    /** The highest log level the config lets through (0 panic .. 6 trace), -1 when disabled. */
    static int logLevel(JSONObject config) {
        JSONObject log = config.optJSONObject("log");
        if (log == null) return 4;
        if (log.optBoolean("disabled", false)) return -1;
        String level = log.optString("level", "info").toLowerCase(Locale.ROOT);
        switch (level) {
            case "panic": return 0;
            case "fatal": return 1;
            case "error": return 2;
            case "warn":
            case "warning": return 3;
            case "info": return 4;
            case "debug": return 5;
            case "trace": return 6;
            default: throw new IllegalArgumentException("unknown log level: " + level);
        }
    }

    /**
     * The clash modes: experimental.clash_api.default_mode (else "Rule") first, then each
     * clash_mode named by a route or dns rule, once regardless of case.
     */
    static List<String> clashModes(JSONObject config) {
        List<String> modes = new ArrayList<>();
        JSONObject experimental = config.optJSONObject("experimental");
        JSONObject clashApi = experimental == null ? null : experimental.optJSONObject("clash_api");
        String defaultMode = clashApi == null ? "" : clashApi.optString("default_mode", "");
        addMode(modes, defaultMode.isEmpty() ? "Rule" : defaultMode);
        for (String section : new String[]{"route", "dns"}) {
            JSONObject object = config.optJSONObject(section);
            JSONArray rules = object == null ? null : object.optJSONArray("rules");
            if (rules == null) continue;
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                String mode = rule == null ? "" : rule.optString("clash_mode", "");
                if (!mode.isEmpty()) addMode(modes, mode);
            }
        }
        return modes;
    }

    private static void addMode(List<String> modes, String mode) {
        for (String known : modes) {
            if (known.equalsIgnoreCase(mode)) return;
        }
        modes.add(mode);
    }

    private static void checkTypedList(JSONObject config, String key) throws Exception {
        if (!config.has(key)) return;
        JSONArray list = config.optJSONArray(key);
        if (list == null) throw new IllegalArgumentException("\"" + key + "\" is not a list");
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) throw new IllegalArgumentException(key + "[" + i + "] is not an object");
            if (item.optString("type", "").isEmpty()) throw new IllegalArgumentException(key + "[" + i + "] has no type");
            String tag = item.optString("tag", "");
            if (!tag.isEmpty() && !tags.add(tag)) throw new IllegalArgumentException(key + ": duplicate tag " + tag);
        }
    }

    private static void checkObjectList(JSONObject parent, String name) {
        if (parent == null || !parent.has("rules")) return;
        JSONArray list = parent.optJSONArray("rules");
        if (list == null) throw new IllegalArgumentException("\"" + name + "\" is not a list");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i) == null) throw new IllegalArgumentException(name + "[" + i + "] is not an object");
        }
    }

    static synchronized void listen(CommandServer server) throws IOException {
        if (listening != null && listening != server) throw new IOException("a command server is already running");
        listening = server;
    }

    static synchronized void unlisten(CommandServer server) {
        if (listening == server) listening = null;
    }

    static synchronized CommandServer listeningServer() {
        return listening;
    }
}
