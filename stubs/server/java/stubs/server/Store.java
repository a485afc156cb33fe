/*
 * Stand-in for the provider's back end: its data, kept as JSON files in one directory.
 * users.json (accounts, salted SHA-256 password hashes, plan expiry and traffic), sessions.json
 * (issued sessions, written by the server), nodes.json, sysconfig.json, version.json,
 * policy.json and server.json (JWT secret, token lifetime, links). A file changed on disk by
 * someone else (a test editing users.json) is read again before the next request.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final String USERS = "users.json";
    static final String SESSIONS = "sessions.json";
    static final String NODES = "nodes.json";
    static final String SYSCONFIG = "sysconfig.json";
    static final String VERSION = "version.json";
    static final String POLICY = "policy.json";
    static final String SERVER = "server.json";

    /** One account as users.json holds it. */
    static final class UserRec {
        int id;
        String email = "";
        String username = "";
        String salt = "";
        String password_hash = "";
        int port;
        String passwd = "";
        String uuid = "";
        /** Plan traffic in bytes; used = u + d. */
        long transfer_enable;
        long u;
        long d;
        long t;
        int enable = 1;
        int speed_limit;
        int credit;
        /** yyyy-MM-dd HH:mm:ss, UTC; the plan runs until then. */
        String expired_at = "";
        String ban_time = "";
        String level = "0";
        String group = "";
        int last_login;
        String reset_time = "";
        int invite_num;
        int status;
        String created_at = "";
    }

    /** One issued session; the JWT's jti names it. */
    static final class SessionRec {
        String jti = "";
        int user_id;
        long iat;
        long exp;
        boolean revoked;
    }

    /** One node as nodes.json holds it (the app's Node fields). */
    static final class NodeRec {
        int id;
        String name = "";
        String host = "";
        String group = "";
        String type = "";
        String method = "";
        String protocol = "";
        String obfs = "";
        String obfs_param = "";
        int udp;
        int port;
        String passwd = "";
        String protocol_param = "";
        int online_users;
        String uuid = "";
        int v2_alter_id;
        String v2_net = "";
        String v2_type = "";
        String v2_host = "";
        String v2_path = "";
        String v2_tls = "";
        String v2_sni = "";
        String sni = "";
        int vless;
        String vless_pulkey = "";
        String leables = "";
        int leables_level;
        int traffic_rate = 1;
    }

    /** server.json: the server's own settings. */
    static final class Settings {
        String jwt_secret = "";
        long token_ttl_seconds = 90L * 24 * 3600;
        boolean register_enabled = true;
        int min_password_length = 6;
        int first_port = 10000;
        String default_group = "";
        String tutorial = "";
        String swoftdownload = "";
        /** Entry page per `to` (tickets, profile, services, aff). */
        Map<String, String> entry = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            .serializeNulls().create();
    private static final Type USER_LIST = new TypeToken<ArrayList<UserRec>>() {}.getType();
    private static final Type SESSION_LIST = new TypeToken<ArrayList<SessionRec>>() {}.getType();
    private static final Type NODE_LIST = new TypeToken<ArrayList<NodeRec>>() {}.getType();
    private static final SecureRandom RANDOM = new SecureRandom();

    final Path dir;
    List<UserRec> users = new ArrayList<>();
    List<SessionRec> sessions = new ArrayList<>();
    List<NodeRec> nodes = new ArrayList<>();
    JsonObject sysconfig = new JsonObject();
    JsonObject versions = new JsonObject();
    JsonObject policy = new JsonObject();
    Settings settings = new Settings();

    /** Bytes of each file as last read or written; null when the file was absent. */
    private final Map<String, byte[]> seen = new HashMap<>();

    Store(Path dir) {
        this.dir = dir;
        for (String f : List.of(SERVER, USERS, SESSIONS, NODES, SYSCONFIG, VERSION, POLICY)) {
            byte[] bytes = read(f);
            if (bytes == null && !f.equals(SESSIONS)) {
                throw new IllegalArgumentException("missing data file " + dir.resolve(f));
            }
            apply(f, bytes); // a malformed file at start-up is an error
            seen.put(f, bytes);
        }
        if (settings.jwt_secret.isBlank()) {
            throw new IllegalArgumentException("server.json has no jwt_secret");
        }
    }

    /** Reads again every file whose bytes changed since the server last read or wrote it. */
    void reloadChanged() {
        for (Map.Entry<String, byte[]> e : seen.entrySet()) {
            byte[] now = read(e.getKey());
            if (Arrays.equals(now, e.getValue())) continue;
            try {
                apply(e.getKey(), now);
                e.setValue(now);
            } catch (RuntimeException half) {
                // Caught while being written: keep the old data and try at the next request.
            }
        }
    }

    private void apply(String file, byte[] bytes) {
        String text = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
        switch (file) {
            case USERS -> users = listOr(GSON.fromJson(text, USER_LIST));
            case SESSIONS -> sessions = listOr(GSON.fromJson(text, SESSION_LIST));
            case NODES -> nodes = listOr(GSON.fromJson(text, NODE_LIST));
            case SYSCONFIG -> sysconfig = JsonParser.parseString(text).getAsJsonObject();
            case VERSION -> versions = JsonParser.parseString(text).getAsJsonObject();
            case POLICY -> policy = JsonParser.parseString(text).getAsJsonObject();
            case SERVER -> {
                Settings s = GSON.fromJson(text, Settings.class);
                if (s == null) throw new IllegalArgumentException("empty server.json");
                settings = s;
            }
            default -> throw new IllegalArgumentException(file);
        }
    }

    private static <T> List<T> listOr(List<T> list) {
        List<T> out = list == null ? new ArrayList<>() : new ArrayList<>(list);
        out.removeIf(java.util.Objects::isNull);
        return out;
    }

    void saveUsers() {
        write(USERS, GSON.toJson(users, USER_LIST));
    }

    void saveSessions() {
        write(SESSIONS, GSON.toJson(sessions, SESSION_LIST));
    }

    private byte[] read(String file) {
        try {
            return Files.readAllBytes(dir.resolve(file));
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Written to a temporary file and moved over the old one, so no reader sees half a file. */
    private void write(String file, String json) {
        byte[] bytes = (json + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            Path tmp = Files.createTempFile(dir, file, ".tmp");
            Files.write(tmp, bytes);
            Files.move(tmp, dir.resolve(file), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seen.put(file, bytes);
    }

    UserRec userById(int id) {
        for (UserRec u : users) if (u.id == id) return u;
        return null;
    }

    /** By e-mail (any case) or by user name. */
    UserRec userByLogin(String login) {
        String key = login.trim();
        for (UserRec u : users) if (u.email.equalsIgnoreCase(key)) return u;
        for (UserRec u : users) if (!u.username.isEmpty() && u.username.equals(key)) return u;
        return null;
    }

    SessionRec session(String jti) {
        for (SessionRec s : sessions) if (s.jti.equals(jti)) return s;
        return null;
    }

    JsonElement toJsonTree(Object o) {
        return GSON.toJsonTree(o);
    }

    static String newSalt() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String randomToken(int chars) {
        String alphabet = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder(chars);
        for (int i = 0; i < chars; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** Hex SHA-256 of salt + password. */
    static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(
                    md.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean passwordMatches(UserRec u, String password) {
        if (u.salt.isEmpty() || u.password_hash.isEmpty()) return false;
        return MessageDigest.isEqual(
                hash(u.salt, password).getBytes(StandardCharsets.US_ASCII),
                u.password_hash.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }
}
