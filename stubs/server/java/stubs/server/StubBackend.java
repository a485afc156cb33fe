/*
 * Stand-in for the provider's back end (the /api/client/... service behind the app's ApiService),
 * which cannot be reached from here. It serves the same paths and answers {ret, msg, data}
 * (ret 1 success; 402/403 log in again, 445 buy a plan, 446 contact support; HTTP 401 when the
 * session token has expired) from the JSON files of one data directory (see Store). Accounts
 * are registered and logged in against salted SHA-256 hashes; sessions are HS256 JWTs sent as
 * "Authorization: Bearer <token>" (what MyHeadInterceptor and TokenInterceptor send); logout
 * revokes. An account counts as paid only while its expired_at lies ahead and it has traffic
 * left; new accounts get neither, and no request can change that: only an edit of users.json
 * can (tests do it on a copy of the data).
 *
 * Tests: StubBackend.start("127.0.0.1", 0, dir) on a copy made by copyData; stop() at the end.
 * Start command: java -cp <classes>:<gson.jar> stubs.server.StubBackend <port> <data dir> [host]
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class StubBackend {
    /** Paths the app calls, all under this prefix. */
    public static final String PREFIX = "/api/client/";
    /** Default data, relative to the project directory. */
    public static final Path DEFAULT_DATA = Paths.get("stubs", "server", "data");

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Gson OUT = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;

    private StubBackend(Store store, HttpServer http, ExecutorService pool) {
        this.store = store;
        this.http = http;
        this.pool = pool;
    }

    /** Starts on [host]:[port] (0 picks a free port) with the data in [dataDir]. */
    public static StubBackend start(String host, int port, Path dataDir) throws IOException {
        Store store = new Store(dataDir);
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        StubBackend server = new StubBackend(store, http, pool);
        http.createContext("/", server::exchange);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://host:port, the base URL to give the app's Retrofit. */
    public String baseUrl() {
        return "http://" + http.getAddress().getHostString() + ":" + port();
    }

    public Path dataDir() {
        return store.dir;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Copies the regular files of [from] (e.g. DEFAULT_DATA) into [to]; returns [to]. */
    public static Path copyData(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(from)) {
            for (Path f : files) {
                if (Files.isRegularFile(f)) {
                    Files.copy(f, to.resolve(f.getFileName().toString()),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8383;
        Path dir = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA;
        String host = args.length > 2 ? args[2] : "127.0.0.1";
        StubBackend server = start(host, port, dir);
        System.out.println("stand-in back end on " + server.baseUrl() + " with data "
                + dir.toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** A parsed request: its query and form fields, and the bearer token if any. */
    private record Req(Map<String, String> params, String token) {
        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** HTTP status and the JSON body. */
    private record Reply(int status, JsonElement body) {}

    private interface Handler {
        Reply handle(Req req);
    }

    private record Route(String method, Handler handler) {}

    private final Map<String, Route> routes = Map.ofEntries(
            Map.entry("v6/authUser", new Route("GET", this::authUser)),
            Map.entry("v3/getconfig", new Route("GET", this::getconfig)),
            Map.entry("v6/login", new Route("POST", this::login)),
            Map.entry("v2/register", new Route("GET", this::register)),
            Map.entry("v6/nodes", new Route("GET", this::nodes)),
            Map.entry("v6/userinfo", new Route("GET", this::userinfo)),
            Map.entry("v3/refresh", new Route("GET", this::refresh)),
            Map.entry("v6/logout", new Route("GET", this::logout)),
            Map.entry("v3/refreshByUser", new Route("POST", this::refreshByUser)),
            Map.entry("v3/version", new Route("GET", this::version)),
            Map.entry("v3/ping", new Route("GET", this::ping)),
            Map.entry("v3/entry", new Route("GET", this::entry)),
            Map.entry("v3/policy", new Route("GET", this::policy)));

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Route route = path.startsWith(PREFIX) ? routes.get(path.substring(PREFIX.length())) : null;
            if (route == null) {
                reply = new Reply(404, body(0, "not found", null));
            } else if (!route.method.equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().add("Allow", route.method);
                reply = new Reply(405, body(0, "method not allowed", null));
            } else {
                Req req = parse(ex);
                synchronized (store) {
                    store.reloadChanged();
                    reply = route.handler.handle(req);
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, body(0, "server error: " + e, null));
        }
        byte[] bytes = OUT.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        try (InputStream in = ex.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            if (type != null && type.toLowerCase(Locale.ROOT)
                    .startsWith("application/x-www-form-urlencoded")) {
                decodeForm(new String(raw, StandardCharsets.UTF_8), params);
            }
        }
        String token = null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = auth.substring(7).trim();
        }
        return new Req(params, token == null || token.isEmpty() ? null : token);
    }

    private static void decodeForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static JsonObject body(int ret, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("msg", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static Reply ok(int ret, String msg, JsonElement data) {
        return new Reply(200, body(ret, msg, data));
    }

    // ---------------------------------------------------------------- sessions

    /** The session's account, or the reply that refuses the request. */
    private record Auth(Store.UserRec user, Store.SessionRec session, Reply refusal) {}

    private static long nowSeconds() {
        return Instant.now().getEpochSecond();
    }

    /**
     * No token: ret 403. A token that is forged, unknown, revoked by logout or whose account is
     * gone: ret 402 (both send the app to its login screen). A genuine but expired token:
     * HTTP 401, on which the app logs in again by itself (refreshByUser).
     */
    private Auth authenticate(Req req) {
        if (req.token == null) return new Auth(null, null, ok(403, "请先登录", null));
        JsonObject claims = Jwt.verify(req.token, store.settings.jwt_secret);
        if (claims == null || !claims.has("jti") || !claims.has("exp") || !claims.has("sub")) {
            return new Auth(null, null, ok(402, "登录已失效，请重新登录", null));
        }
        Store.SessionRec session = store.session(claims.get("jti").getAsString());
        if (session == null || session.revoked) {
            return new Auth(null, null, ok(402, "登录已失效，请重新登录", null));
        }
        if (session.exp <= nowSeconds()) {
            return new Auth(null, null, new Reply(401, body(401, "登录已过期", null)));
        }
        Store.UserRec user = store.userById(session.user_id);
        if (user == null) return new Auth(null, null, ok(402, "账号不存在，请重新登录", null));
        return new Auth(user, session, null);
    }

    /** Issues and records a new session for [user]; the UserInfoBase the app stores. */
    private JsonObject issueSession(Store.UserRec user) {
        long now = nowSeconds();
        long ttl = Math.max(1, store.settings.token_ttl_seconds);
        Store.SessionRec s = new Store.SessionRec();
        s.jti = UUID.randomUUID().toString();
        s.user_id = user.id;
        s.iat = now;
        s.exp = now + ttl;
        // Sessions that ran out long ago are forgotten (their tokens then get 402, not 401).
        store.sessions.removeIf(old -> old.exp < now - 30L * 24 * 3600);
        store.sessions.add(s);
        store.saveSessions();

        JsonObject claims = new JsonObject();
        claims.addProperty("sub", String.valueOf(user.id));
        claims.addProperty("email", user.email);
        claims.addProperty("jti", s.jti);
        claims.addProperty("iat", s.iat);
        claims.addProperty("exp", s.exp);

        JsonObject info = new JsonObject();
        info.addProperty("access_token", Jwt.sign(claims, store.settings.jwt_secret));
        info.addProperty("token_type", "Bearer");
        info.addProperty("expires_in", (int) Math.min(Integer.MAX_VALUE, ttl));
        info.add("user", userJson(user));
        info.addProperty("tutorial", store.settings.tutorial);
        info.addProperty("swoftdownload", store.settings.swoftdownload);
        info.addProperty("user_login_url", configString("user_login_url"));
        info.addProperty("affurl", configString("affurl"));
        info.addProperty("user_ticket", configString("user_ticket"));
        return info;
    }

    private String configString(String key) {
        JsonElement e = store.sysconfig.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---------------------------------------------------------------- plan status

    /** ret and msg of the account's standing: 1 paid, 445 expired or out of traffic, 446 banned. */
    private record Standing(int ret, String msg) {}

    private static Standing standing(Store.UserRec u) {
        if (u.enable != 1) return new Standing(446, "账号已被停用，请联系客服");
        LocalDateTime until;
        try {
            until = LocalDateTime.parse(u.expired_at.trim(), TIME);
        } catch (DateTimeParseException e) {
            return new Standing(445, "您还没有购买套餐，请先购买");
        }
        if (!until.isAfter(LocalDateTime.now(ZoneOffset.UTC))) {
            return new Standing(445, "账号已到期，请购买套餐");
        }
        if (remaining(u) <= 0) return new Standing(445, "流量已用完，请购买套餐");
        return new Standing(1, "ok");
    }

    private static long remaining(Store.UserRec u) {
        return Math.max(0, u.transfer_enable - u.u - u.d);
    }

    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + "B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double v = bytes;
        int i = -1;
        while (v >= 1024 && i < units.length - 1) {
            v /= 1024;
            i++;
        }
        return String.format(Locale.ROOT, "%.2f%s", v, units[i]);
    }

    /** The app's User bean. */
    private static JsonObject userJson(Store.UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("nickname", u.username);
        o.addProperty("account", u.email);
        o.addProperty("port", u.port);
        o.addProperty("passwd", u.passwd);
        o.addProperty("uuid", u.uuid);
        o.addProperty("transfer_enable", u.transfer_enable);
        o.addProperty("unusedTraffic", formatBytes(remaining(u)));
        o.addProperty("u", u.u);
        o.addProperty("d", u.d);
        o.addProperty("t", u.t);
        o.addProperty("enable", u.enable);
        o.addProperty("speed_limit", u.speed_limit);
        o.addProperty("credit", u.credit);
        o.addProperty("expired_at", u.expired_at);
        o.addProperty("ban_time", u.ban_time);
        o.addProperty("level", u.level);
        o.addProperty("group", u.group);
        o.addProperty("last_login", u.last_login);
        o.addProperty("reset_time", u.reset_time);
        o.addProperty("invite_num", u.invite_num);
        o.addProperty("status", u.status);
        return o;
    }

    /** The app's Node bean, with the account's own uuid and password where the node has none. */
    private JsonObject nodeJson(Store.NodeRec n, Store.UserRec u) {
        JsonObject o = store.toJsonTree(n).getAsJsonObject();
        if (n.uuid.isBlank()) o.addProperty("uuid", u.uuid);
        if (n.passwd.isBlank()) o.addProperty("passwd", u.passwd);
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    /** GET v6/authUser: may this account connect? ret 1 with the node assigned to it. */
    private Reply authUser(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        Standing st = standing(a.user);
        if (st.ret != 1) return ok(st.ret, st.msg, null);
        if (store.nodes.isEmpty()) return ok(0, "暂无可用节点", null);
        return ok(1, "ok", nodeJson(store.nodes.get(0), a.user));
    }

    /** GET v3/getconfig?email&password: the links the app shows (SySConfig). */
    private Reply getconfig(Req req) {
        return ok(1, "ok", store.sysconfig.deepCopy());
    }

    /** POST v6/login (form email, password): a new session (UserInfoBase). */
    private Reply login(Req req) {
        String email = req.param("email");
        String password = req.param("password");
        if (email.isBlank() || password.isEmpty()) return ok(0, "请填写账号和密码", null);
        Store.UserRec u = store.userByLogin(email);
        if (u == null || !Store.passwordMatches(u, password)) return ok(0, "账号或密码错误", null);
        u.last_login = (int) nowSeconds();
        store.saveUsers();
        return ok(1, "登录成功", issueSession(u));
    }

    /** GET v2/register?username&email&password: a new, unpaid account, logged in. */
    private Reply register(Req req) {
        if (!store.settings.register_enabled) return ok(0, "暂未开放注册", null);
        String email = req.param("email").trim();
        String password = req.param("password");
        String name = req.param("username").trim();
        if (!EMAIL.matcher(email).matches()) return ok(0, "邮箱格式不正确", null);
        if (password.length() < store.settings.min_password_length) {
            return ok(0, "密码至少" + store.settings.min_password_length + "位", null);
        }
        if (store.userByLogin(email) != null) return ok(0, "该邮箱已注册", null);
        if (name.isEmpty()) name = email.substring(0, email.indexOf('@'));

        int id = 0;
        int port = store.settings.first_port - 1;
        for (Store.UserRec other : store.users) {
            id = Math.max(id, other.id);
            port = Math.max(port, other.port);
        }
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        Store.UserRec u = new Store.UserRec();
        u.id = id + 1;
        u.email = email;
        u.username = name;
        u.salt = Store.newSalt();
        u.password_hash = Store.hash(u.salt, password);
        u.port = port + 1;
        u.passwd = Store.randomToken(8);
        u.uuid = UUID.randomUUID().toString();
        u.transfer_enable = 0;         // no traffic
        u.expired_at = TIME.format(now); // and a plan that ends as it starts
        u.group = store.settings.default_group;
        u.created_at = TIME.format(now);
        u.last_login = (int) nowSeconds();
        store.users.add(u);
        store.saveUsers();
        return ok(1, "注册成功", issueSession(u));
    }

    /** GET v6/nodes?vless=1: the node list (vless nodes only when vless=1). */
    private Reply nodes(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        boolean vless = "1".equals(req.param("vless"));
        List<JsonElement> list = new ArrayList<>();
        for (Store.NodeRec n : store.nodes) {
            if (n.vless == 1 && !vless) continue;
            list.add(nodeJson(n, a.user));
        }
        return ok(1, "ok", OUT.toJsonTree(list));
    }

    /** GET v6/userinfo: the account (User); ret tells its standing (1, 445, 446). */
    private Reply userinfo(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        Standing st = standing(a.user);
        return ok(st.ret, st.msg, userJson(a.user));
    }

    /** GET v3/refresh: a new session for the current one's account (TokenRenewal). */
    private Reply refresh(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        return ok(1, "ok", issueSession(a.user));
    }

    /** GET v6/logout: revokes the current session. */
    private Reply logout(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        a.session.revoked = true;
        store.saveSessions();
        return ok(1, "已退出登录", new JsonPrimitive("ok"));
    }

    /** POST v3/refreshByUser (form email, password): log in again; HTTP 401 when refused. */
    private Reply refreshByUser(Req req) {
        Store.UserRec u = store.userByLogin(req.param("email"));
        if (u == null || !Store.passwordMatches(u, req.param("password"))) {
            return new Reply(401, body(0, "账号或密码错误", null));
        }
        u.last_login = (int) nowSeconds();
        store.saveUsers();
        return ok(1, "ok", issueSession(u));
    }

    /** GET v3/version?tag&appverion: the latest release of app [tag] (AppUpdateInfo). */
    private Reply version(Req req) {
        JsonElement info = store.versions.get(req.param("tag"));
        if (info == null || !info.isJsonObject()) return ok(0, "未知的应用", null);
        return ok(1, "ok", info.deepCopy());
    }

    /** GET v3/ping: route probe. */
    private Reply ping(Req req) {
        return ok(1, "pong", new JsonPrimitive(System.currentTimeMillis()));
    }

    /** GET v3/entry?to=tickets|profile|services|aff: the web page for it (RenewalEntry). */
    private Reply entry(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        String url = store.settings.entry.get(req.param("to"));
        if (url == null || url.isBlank()) return ok(0, "不支持的页面", null);
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        return ok(1, "ok", data);
    }

    /** GET v3/policy?tag&version: the policy groups (PolicyConfig). */
    private Reply policy(Req req) {
        Auth a = authenticate(req);
        if (a.refusal != null) return a.refusal;
        return ok(1, "ok", store.policy.deepCopy());
    }
}
