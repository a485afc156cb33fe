/*
 * Stand-in for libvelo, the native Velo proxy core behind com.dalvetia.core.VeloCore (JNI).
 *
 * What it does: nativeStart reads the conf file it is given ([General] mode, start-paused,
 * mixed-listen and http-listen; [Proxy]; [Proxy Group]; the RULE-SET urls of [Rule]), binds the
 * unix-domain control socket at the path it is given and serves it from one thread until
 * nativeStop. A group named GLOBAL (select, every [Proxy] entry) is added when the conf has none;
 * DIRECT and REJECT are built in. Group selections, route mode, pause, the attached TUN fd and its
 * MTU, and traffic subscriptions are kept and reported. config.reload re-reads the conf and keeps
 * the selections that still fit.
 *
 * Control protocol: newline-delimited JSON, one object a line.
 *   request  {"id":N,"method":"proxies.select","params":{...}}
 *   reply    {"id":N,"result":{...}}   or   {"id":N,"error":{"message":"..."}}
 *   event    {"event":"traffic","data":{...}}   (traffic, group.delay, diag, diag.done)
 *
 * What it does not do: it carries no traffic and speaks no proxy protocol. Connections to the
 * listen ports are accepted and closed at once; the TUN fd is held (closed on detach or stop) but
 * never read; VeloCore.protectFd is never called; rule sets are not downloaded (a cached
 * velo_rulesets/<name>.list beside the conf counts as loaded). Delay tests it cannot measure fail:
 * proxies.delay answers the error "unavailable", proxies.groupDelay reports 0 (failed) for every
 * member, every diagnose run ends with ok=false, error "unavailable", and traffic is always zero.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <poll.h>
#include <errno.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/un.h>

#define PROTOCOL_VERSION 1
#define MAX_CLIENTS 16
#define MAX_RUNS 32
#define MAX_LINE (4 << 20)

/* ---------- growable text buffer ---------- */

typedef struct { char *s; size_t n, cap; } buf_t;

static void b_put(buf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->n + n + 1 > cap) cap *= 2;
        b->s = realloc(b->s, cap);
        b->cap = cap;
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void b_str(buf_t *b, const char *s) { b_put(b, s, strlen(s)); }

static void b_fmt(buf_t *b, const char *fmt, ...) {
    char tmp[512];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    if (n > 0) b_put(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

/* JSON string literal; UTF-8 passes through, control characters are escaped */
static void b_jstr(buf_t *b, const char *s) {
    b_put(b, "\"", 1);
    for (const unsigned char *p = (const unsigned char *)(s ? s : ""); *p; p++) {
        if (*p == '"') b_put(b, "\\\"", 2);
        else if (*p == '\\') b_put(b, "\\\\", 2);
        else if (*p == '\n') b_put(b, "\\n", 2);
        else if (*p == '\r') b_put(b, "\\r", 2);
        else if (*p == '\t') b_put(b, "\\t", 2);
        else if (*p < 0x20) b_fmt(b, "\\u%04x", *p);
        else b_put(b, (const char *)p, 1);
    }
    b_put(b, "\"", 1);
}

/* ---------- tiny JSON reader: enough to pick fields out of a request ---------- */

static const char *ws(const char *p) {
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r')) p++;
    return p;
}

static void put_utf8(buf_t *b, unsigned cp) {
    char u[4];
    if (cp < 0x80) { u[0] = (char)cp; b_put(b, u, 1); }
    else if (cp < 0x800) { u[0] = (char)(0xC0 | cp >> 6); u[1] = (char)(0x80 | (cp & 0x3F)); b_put(b, u, 2); }
    else if (cp < 0x10000) {
        u[0] = (char)(0xE0 | cp >> 12); u[1] = (char)(0x80 | (cp >> 6 & 0x3F));
        u[2] = (char)(0x80 | (cp & 0x3F)); b_put(b, u, 3);
    } else {
        u[0] = (char)(0xF0 | cp >> 18); u[1] = (char)(0x80 | (cp >> 12 & 0x3F));
        u[2] = (char)(0x80 | (cp >> 6 & 0x3F)); u[3] = (char)(0x80 | (cp & 0x3F)); b_put(b, u, 4);
    }
}

static int hex4(const char *p, unsigned *out) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= (unsigned)(c - '0');
        else if (c >= 'a' && c <= 'f') v |= (unsigned)(c - 'a' + 10);
        else if (c >= 'A' && c <= 'F') v |= (unsigned)(c - 'A' + 10);
        else return -1;
    }
    *out = v;
    return 0;
}

/* p at '"'; returns the position after the closing quote, the decoded text in *out (if out) */
static const char *parse_string(const char *p, char **out) {
    buf_t b = {0};
    if (*p != '"') return NULL;
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') { b_put(&b, p, 1); continue; }
        p++;
        switch (*p) {
        case 'n': b_put(&b, "\n", 1); break;
        case 't': b_put(&b, "\t", 1); break;
        case 'r': b_put(&b, "\r", 1); break;
        case 'b': b_put(&b, "\b", 1); break;
        case 'f': b_put(&b, "\f", 1); break;
        case 'u': {
            unsigned cp, lo;
            if (hex4(p + 1, &cp)) goto bad;
            p += 4;
            if (cp >= 0xD800 && cp < 0xDC00 && p[1] == '\\' && p[2] == 'u' && !hex4(p + 3, &lo)
                && lo >= 0xDC00 && lo < 0xE000) {
                cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                p += 6;
            }
            put_utf8(&b, cp);
            break;
        }
        case 0: goto bad;
        default: b_put(&b, p, 1); /* \" \\ \/ */
        }
    }
    if (*p != '"') goto bad;
    if (out) *out = b.s ? b.s : strdup(""); else free(b.s);
    return p + 1;
bad:
    free(b.s);
    return NULL;
}

static const char *skip_value(const char *p) {
    p = ws(p);
    if (!p || !*p) return NULL;
    if (*p == '"') return parse_string(p, NULL);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (!(p = parse_string(ws(p), NULL))) return NULL;
                p = ws(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = skip_value(p))) return NULL;
            p = ws(p);
            if (*p == ',') { p++; continue; }
            if (*p == close) return p + 1;
            return NULL;
        }
    }
    const char *s = p;
    while (*p && !strchr(",}] \t\r\n", *p)) p++;
    return p > s ? p : NULL;
}

/* value of key in the object at obj, or NULL */
static const char *obj_get(const char *obj, const char *key) {
    const char *p = ws(obj);
    if (!p || *p != '{') return NULL;
    p = ws(p + 1);
    if (*p == '}') return NULL;
    for (;;) {
        char *k = NULL;
        if (!(p = parse_string(ws(p), &k))) return NULL;
        p = ws(p);
        if (*p++ != ':') { free(k); return NULL; }
        p = ws(p);
        int hit = strcmp(k, key) == 0;
        free(k);
        if (hit) return p;
        if (!(p = skip_value(p))) return NULL;
        p = ws(p);
        if (*p != ',') return NULL;
        p++;
    }
}

/* malloc'd string field, or NULL when absent or not a string */
static char *get_str(const char *obj, const char *key) {
    const char *v = obj ? obj_get(obj, key) : NULL;
    char *s = NULL;
    if (v && *v == '"' && parse_string(v, &s)) return s;
    return NULL;
}

static long long get_num(const char *obj, const char *key, long long dflt) {
    const char *v = obj ? obj_get(obj, key) : NULL;
    if (!v || !(*v == '-' || (*v >= '0' && *v <= '9'))) return dflt;
    return (long long)strtod(v, NULL);
}

/* ---------- the conf ---------- */

typedef struct { char *name, *type, *server; int port, udp; } proxy_t;
typedef struct { char *name, *type; char **m; int n, now; } group_t;
typedef struct {
    proxy_t *p; int np;
    group_t *g; int ng;
    char **rs; int nrs;              /* RULE-SET urls, once each */
    char mode[8];
    int start_paused;
    char listen[2][128];             /* mixed-listen, http-listen */
} conf_t;

static char *trim(char *s) {
    while (*s == ' ' || *s == '\t') s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r')) *--e = 0;
    return s;
}

static char *unquote(const char *s) {
    size_t n = strlen(s);
    if (n >= 2 && s[0] == '"' && s[n - 1] == '"') return strndup(s + 1, n - 2);
    return strdup(s);
}

/* splits on commas outside double quotes; tokens trimmed, quotes kept */
static int split_commas(char *s, char ***out) {
    int n = 0, cap = 8, q = 0;
    char **v = malloc(sizeof(char *) * cap);
    char *start = s;
    for (char *p = s;; p++) {
        if (*p == '"') q = !q;
        if ((*p == ',' && !q) || !*p) {
            int end = !*p;
            *p = 0;
            if (n == cap) v = realloc(v, sizeof(char *) * (cap *= 2));
            v[n++] = trim(start);
            if (end) break;
            start = p + 1;
        }
    }
    *out = v;
    return n;
}

static void conf_free(conf_t *c) {
    if (!c) return;
    for (int i = 0; i < c->np; i++) { free(c->p[i].name); free(c->p[i].type); free(c->p[i].server); }
    for (int i = 0; i < c->ng; i++) {
        for (int j = 0; j < c->g[i].n; j++) free(c->g[i].m[j]);
        free(c->g[i].m); free(c->g[i].name); free(c->g[i].type);
    }
    for (int i = 0; i < c->nrs; i++) free(c->rs[i]);
    free(c->p); free(c->g); free(c->rs); free(c);
}

static proxy_t *find_proxy(conf_t *c, const char *name) {
    for (int i = 0; i < c->np; i++) if (!strcmp(c->p[i].name, name)) return &c->p[i];
    return NULL;
}

static group_t *find_group(conf_t *c, const char *name) {
    for (int i = 0; i < c->ng; i++) if (!strcmp(c->g[i].name, name)) return &c->g[i];
    return NULL;
}

static int builtin(const char *name) { return !strcmp(name, "DIRECT") || !strcmp(name, "REJECT"); }

static int member_index(group_t *g, const char *name) {
    for (int i = 0; i < g->n; i++) if (!strcmp(g->m[i], name)) return i;
    return -1;
}

/* "Name = rest": name may be double-quoted; returns rest or NULL */
static char *split_name(char *line, char **name) {
    char *eq;
    if (*line == '"') {
        char *q = strchr(line + 1, '"');
        if (!q) return NULL;
        eq = strchr(q, '=');
        if (!eq) return NULL;
        *q = 0;
        *name = strdup(line + 1);
    } else {
        eq = strchr(line, '=');
        if (!eq) return NULL;
        *eq = 0;
        *name = strdup(trim(line));
    }
    return trim(eq + 1);
}

static conf_t *conf_load(const char *path, char *err, size_t errlen) {
    FILE *f = fopen(path, "r");
    if (!f) { snprintf(err, errlen, "cannot read %s: %s", path, strerror(errno)); return NULL; }
    conf_t *c = calloc(1, sizeof *c);
    strcpy(c->mode, "rule");
    char *line = NULL, sect[64] = "";
    size_t cap = 0;
    while (getline(&line, &cap, f) >= 0) {
        line[strcspn(line, "\n")] = 0;
        char *s = trim(line);
        if (!*s || *s == '#' || *s == ';' || (s[0] == '/' && s[1] == '/')) continue;
        if (*s == '[') {
            char *e = strchr(s, ']');
            if (e) { *e = 0; snprintf(sect, sizeof sect, "%s", s + 1); }
            continue;
        }
        if (!strcmp(sect, "General")) {
            char *k = NULL, *v = split_name(s, &k);
            if (v) {
                if (!strcmp(k, "mode")) snprintf(c->mode, sizeof c->mode, "%s", v);
                else if (!strcmp(k, "start-paused")) c->start_paused = !strcmp(v, "true");
                else if (!strcmp(k, "mixed-listen")) snprintf(c->listen[0], sizeof c->listen[0], "%s", v);
                else if (!strcmp(k, "http-listen")) snprintf(c->listen[1], sizeof c->listen[1], "%s", v);
            }
            free(k);
        } else if (!strcmp(sect, "Proxy") || !strcmp(sect, "Proxy Group")) {
            char *name = NULL, *rest = split_name(s, &name), **t;
            if (!rest || !*name) { free(name); continue; }
            int n = split_commas(rest, &t);
            if (!strcmp(sect, "Proxy")) {
                c->p = realloc(c->p, sizeof(proxy_t) * (c->np + 1));
                proxy_t *p = &c->p[c->np++];
                p->name = name;
                p->type = strdup(t[0]);
                p->server = n > 1 ? unquote(t[1]) : strdup("");
                p->port = n > 2 ? atoi(t[2]) : 0;
                p->udp = 1;
                for (int i = 3; i < n; i++) if (!strcmp(t[i], "udp=false")) p->udp = 0;
            } else {
                c->g = realloc(c->g, sizeof(group_t) * (c->ng + 1));
                group_t *g = &c->g[c->ng++];
                g->name = name;
                g->type = strdup(t[0]);
                g->m = malloc(sizeof(char *) * n);
                g->n = 0;
                /* members are the bare or quoted tokens; key=value tokens are options */
                for (int i = 1; i < n; i++)
                    if (*t[i] && (*t[i] == '"' || !strchr(t[i], '='))) g->m[g->n++] = unquote(t[i]);
                g->now = g->n ? 0 : -1;
            }
            free(t);
        } else if (!strcmp(sect, "Rule")) {
            char **t;
            int n = split_commas(s, &t);
            if (n > 1 && !strcasecmp(t[0], "RULE-SET") && !strncmp(t[1], "http", 4)) {
                int dup = 0;
                for (int i = 0; i < c->nrs; i++) if (!strcmp(c->rs[i], t[1])) dup = 1;
                if (!dup) {
                    c->rs = realloc(c->rs, sizeof(char *) * (c->nrs + 1));
                    c->rs[c->nrs++] = strdup(t[1]);
                }
            }
            free(t);
        }
    }
    free(line);
    fclose(f);
    if (!find_group(c, "GLOBAL")) {
        c->g = realloc(c->g, sizeof(group_t) * (c->ng + 1));
        group_t *g = &c->g[c->ng++];
        g->name = strdup("GLOBAL");
        g->type = strdup("select");
        g->m = malloc(sizeof(char *) * (c->np + 1));
        g->n = 0;
        for (int i = 0; i < c->np; i++) g->m[g->n++] = strdup(c->p[i].name);
        if (!g->n) g->m[g->n++] = strdup("DIRECT");
        g->now = 0;
    }
    return c;
}

/* ---------- core state (all under g_lock) ---------- */

typedef struct { int fd; unsigned id; buf_t in; long long every, next; } client_t;
typedef struct { char run[32]; unsigned client; char *name, *test; int stage; long long due; } run_t;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t g_thread;
static int g_thread_live, g_running, g_stop;
static int g_wake[2] = {-1, -1};
static int g_lfd = -1, g_ports[2] = {-1, -1};
static char g_sock[4096], g_conf_path[4096];
static conf_t *g_conf;
static char g_mode[8];
static int g_paused, g_tun_fd = -1, g_tun_mtu;
static long long g_started;
static client_t g_cl[MAX_CLIENTS];
static int g_ncl;
static run_t g_runs[MAX_RUNS];
static int g_nruns;
static unsigned g_seq;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int send_all(int fd, const char *s, size_t n) {
    while (n) {
        ssize_t w = send(fd, s, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        s += w; n -= (size_t)w;
    }
    return 0;
}

static client_t *client_by_id(unsigned id) {
    for (int i = 0; i < g_ncl; i++) if (g_cl[i].id == id) return &g_cl[i];
    return NULL;
}

static void send_event(client_t *cl, const char *event, const char *data) {
    if (!cl || cl->fd < 0) return;
    buf_t b = {0};
    b_str(&b, "{\"event\":"); b_jstr(&b, event);
    b_str(&b, ",\"data\":"); b_str(&b, data); b_str(&b, "}\n");
    if (send_all(cl->fd, b.s, b.n)) { close(cl->fd); cl->fd = -1; }
    free(b.s);
}

/* "host:port" with host "" (loopback), an IPv4 address or "*" */
static int open_port(const char *spec) {
    const char *colon = strrchr(spec, ':');
    if (!*spec || !colon) return -1;
    char host[64];
    snprintf(host, sizeof host, "%.*s", (int)(colon - spec), spec);
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_port = htons((unsigned short)atoi(colon + 1))};
    if (!*host) a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    else if (!strcmp(host, "*")) a.sin_addr.s_addr = htonl(INADDR_ANY);
    else if (inet_pton(AF_INET, host, &a.sin_addr) != 1) return -1;
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0), one = 1;
    if (fd < 0) return -1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 16)) {
        fprintf(stderr, "velo stand-in: cannot listen on %s: %s\n", spec, strerror(errno));
        close(fd);
        return -1;
    }
    return fd;
}

static void open_ports(void) {
    for (int i = 0; i < 2; i++) {
        if (g_ports[i] >= 0) close(g_ports[i]);
        g_ports[i] = open_port(g_conf->listen[i]);
    }
}

/* keeps the selections of groups that still exist and still hold the member */
static void carry_selections(conf_t *from, conf_t *to) {
    for (int i = 0; i < from->ng; i++) {
        group_t *old = &from->g[i], *g = find_group(to, old->name);
        if (g && old->now >= 0) {
            int k = member_index(g, old->m[old->now]);
            if (k >= 0) g->now = k;
        }
    }
}

/* ---------- request handlers: fill res (JSON) or return an error message ---------- */

static void proxy_json(buf_t *r, const char *name, const char *type, const char *server, int port, int udp) {
    b_str(r, "{\"name\":"); b_jstr(r, name);
    b_str(r, ",\"type\":"); b_jstr(r, type);
    if (server) { b_str(r, ",\"server\":"); b_jstr(r, server); b_fmt(r, ",\"port\":%d", port); }
    b_fmt(r, ",\"udp\":%s}", udp ? "true" : "false");
}

static const char *h_list(buf_t *r) {
    b_str(r, "{\"proxies\":[");
    proxy_json(r, "DIRECT", "direct", NULL, 0, 1);
    b_str(r, ",");
    proxy_json(r, "REJECT", "reject", NULL, 0, 1);
    for (int i = 0; i < g_conf->np; i++) {
        proxy_t *p = &g_conf->p[i];
        b_str(r, ",");
        proxy_json(r, p->name, p->type, p->server, p->port, p->udp);
    }
    b_str(r, "],\"groups\":[");
    for (int i = 0; i < g_conf->ng; i++) {
        group_t *g = &g_conf->g[i];
        if (i) b_str(r, ",");
        b_str(r, "{\"name\":"); b_jstr(r, g->name);
        b_str(r, ",\"type\":"); b_jstr(r, g->type);
        b_str(r, ",\"now\":"); b_jstr(r, g->now >= 0 ? g->m[g->now] : "");
        b_str(r, ",\"members\":[");
        for (int j = 0; j < g->n; j++) { if (j) b_str(r, ","); b_jstr(r, g->m[j]); }
        b_str(r, "]}");
    }
    b_str(r, "]}");
    return NULL;
}

static char g_err[1024];

static const char *h_select(const char *params, buf_t *r) {
    char *gn = get_str(params, "group"), *mn = get_str(params, "member");
    const char *e = NULL;
    group_t *g = gn ? find_group(g_conf, gn) : NULL;
    if (!gn || !mn) e = "group and member are required";
    else if (!g) { snprintf(g_err, sizeof g_err, "unknown group: %s", gn); e = g_err; }
    else {
        int k = member_index(g, mn);
        if (k < 0) { snprintf(g_err, sizeof g_err, "%s is not a member of %s", mn, gn); e = g_err; }
        else {
            g->now = k;
            b_str(r, "{\"group\":"); b_jstr(r, gn); b_str(r, ",\"now\":"); b_jstr(r, mn); b_str(r, "}");
        }
    }
    free(gn); free(mn);
    return e;
}

static const char *h_group_delay(const char *params, buf_t *r, client_t *cl) {
    char *gn = get_str(params, "group");
    group_t *g = gn ? find_group(g_conf, gn) : NULL;
    if (!g) {
        snprintf(g_err, sizeof g_err, gn ? "unknown group: %s" : "group is required", gn);
        free(gn);
        return g_err;
    }
    /* one group.delay event a member, then the reply; 0 = failed (nothing can be measured here) */
    b_str(r, "{\"group\":"); b_jstr(r, gn); b_str(r, ",\"delays\":{");
    for (int i = 0; i < g->n; i++) {
        buf_t ev = {0};
        b_str(&ev, "{\"group\":"); b_jstr(&ev, gn);
        b_str(&ev, ",\"member\":"); b_jstr(&ev, g->m[i]);
        b_str(&ev, ",\"delayMs\":0,\"error\":\"unavailable\"}");
        send_event(cl, "group.delay", ev.s);
        free(ev.s);
        if (i) b_str(r, ",");
        b_jstr(r, g->m[i]); b_str(r, ":0");
    }
    b_str(r, "}}");
    free(gn);
    return NULL;
}

static int known(const char *name) {
    return builtin(name) || find_proxy(g_conf, name) || find_group(g_conf, name);
}

static const char *h_delay(const char *params) {
    char *name = get_str(params, "name");
    if (!name) return "name is required";
    if (!known(name)) snprintf(g_err, sizeof g_err, "unknown proxy: %s", name);
    else snprintf(g_err, sizeof g_err, "unavailable");
    free(name);
    return g_err;
}

static const char *h_diagnose(const char *params, buf_t *r, client_t *cl) {
    char *name = get_str(params, "name"), *test = get_str(params, "test");
    const char *e = NULL;
    if (!name || !test || !*test) e = "name and test are required";
    else if (!known(name)) { snprintf(g_err, sizeof g_err, "unknown proxy: %s", name); e = g_err; }
    else if (g_nruns == MAX_RUNS) e = "too many diagnose runs";
    if (e) { free(name); free(test); return e; }
    run_t *run = &g_runs[g_nruns++];
    snprintf(run->run, sizeof run->run, "diag-%u", ++g_seq);
    run->client = cl->id;
    run->name = name;
    run->test = test;
    run->stage = 0;
    run->due = now_ms() + 200; /* events follow the reply, as a real test would */
    b_str(r, "{\"runId\":"); b_jstr(r, run->run); b_str(r, "}");
    return NULL;
}

static void run_remove(int i) {
    free(g_runs[i].name); free(g_runs[i].test);
    g_runs[i] = g_runs[--g_nruns];
}

static void diag_done(run_t *run, const char *error) {
    buf_t d = {0};
    b_str(&d, "{\"runId\":"); b_jstr(&d, run->run);
    b_str(&d, ",\"name\":"); b_jstr(&d, run->name);
    b_str(&d, ",\"test\":"); b_jstr(&d, run->test);
    b_str(&d, ",\"ok\":false,\"error\":"); b_jstr(&d, error);
    b_str(&d, ",\"result\":{}}");
    send_event(client_by_id(run->client), "diag.done", d.s);
    free(d.s);
}

static const char *h_diag_cancel(const char *params, buf_t *r) {
    char *id = get_str(params, "runId");
    int found = 0;
    for (int i = 0; id && i < g_nruns; i++) {
        if (strcmp(g_runs[i].run, id)) continue;
        diag_done(&g_runs[i], "cancelled");
        run_remove(i);
        found = 1;
        break;
    }
    free(id);
    b_fmt(r, "{\"cancelled\":%s}", found ? "true" : "false");
    return NULL;
}

static void diag_step(int i) {
    run_t *run = &g_runs[i];
    if (run->stage == 0) {
        buf_t d = {0}, msg = {0};
        b_fmt(&msg, "%s: ", run->test);
        b_str(&msg, run->name);
        b_str(&msg, " - test unavailable: this core carries no traffic");
        b_str(&d, "{\"runId\":"); b_jstr(&d, run->run);
        b_str(&d, ",\"test\":"); b_jstr(&d, run->test);
        b_str(&d, ",\"msg\":"); b_jstr(&d, msg.s); b_str(&d, "}");
        send_event(client_by_id(run->client), "diag", d.s);
        free(d.s); free(msg.s);
        run->stage = 1;
        run->due = now_ms() + 100;
    } else {
        diag_done(run, "unavailable");
        run_remove(i);
    }
}

static const char *h_reload(const char *params, buf_t *r) {
    char *path = get_str(params, "path");
    const char *p = path && *path ? path : g_conf_path;
    conf_t *c = conf_load(p, g_err, sizeof g_err);
    if (!c) { free(path); return g_err; }
    carry_selections(g_conf, c);
    conf_free(g_conf);
    g_conf = c;
    snprintf(g_conf_path, sizeof g_conf_path, "%s", p);
    snprintf(g_mode, sizeof g_mode, "%s", c->mode);
    open_ports();
    b_fmt(r, "{\"proxies\":%d,\"groups\":%d,\"ruleSets\":%d}", c->np, c->ng, c->nrs);
    free(path);
    return NULL;
}

static long long rss_bytes(void) {
    long long pages = 0, rss = 0;
    FILE *f = fopen("/proc/self/statm", "r");
    if (f) { if (fscanf(f, "%lld %lld", &pages, &rss) != 2) rss = 0; fclose(f); }
    return rss * sysconf(_SC_PAGESIZE);
}

static const char *h_status(buf_t *r) {
    b_str(r, "{\"running\":true,\"version\":\"velo-stand-in\"");
    b_fmt(r, ",\"protocol\":%d", PROTOCOL_VERSION);
    b_str(r, ",\"mode\":"); b_jstr(r, g_mode);
    b_fmt(r, ",\"paused\":%s", g_paused ? "true" : "false");
    b_fmt(r, ",\"uptimeMs\":%lld", now_ms() - g_started);
    b_fmt(r, ",\"tunEnabled\":%s,\"tunMtu\":%d", g_tun_fd >= 0 ? "true" : "false", g_tun_fd >= 0 ? g_tun_mtu : 0);
    b_fmt(r, ",\"memoryBytes\":%lld", rss_bytes());
    b_str(r, ",\"configPath\":"); b_jstr(r, g_conf_path);
    b_fmt(r, ",\"proxies\":%d,\"groups\":%d,\"connections\":0}", g_conf->np, g_conf->ng);
    return NULL;
}

static const char *h_mode(const char *params, buf_t *r) {
    char *m = get_str(params, "mode");
    const char *e = NULL;
    if (m && (!strcasecmp(m, "rule") || !strcasecmp(m, "global") || !strcasecmp(m, "direct"))) {
        for (char *p = m; *p; p++) *p = (char)(*p | 0x20);
        snprintf(g_mode, sizeof g_mode, "%s", m);
        b_str(r, "{\"mode\":"); b_jstr(r, g_mode); b_str(r, "}");
    } else {
        snprintf(g_err, sizeof g_err, "unknown mode: %s", m ? m : "");
        e = g_err;
    }
    free(m);
    return e;
}

/* rule sets of the conf; one counts as loaded when its cache file beside the conf is not empty */
static const char *h_providers(buf_t *r) {
    char dir[4096];
    snprintf(dir, sizeof dir, "%s", g_conf_path);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0; else strcpy(dir, ".");
    b_str(r, "{\"rules\":[");
    for (int i = 0; i < g_conf->nrs; i++) {
        const char *url = g_conf->rs[i], *base = strrchr(url, '/');
        char name[512], path[8192];
        base = base ? base + 1 : url;
        snprintf(name, sizeof name, "%.*s", (int)strcspn(base, "?#"), base);
        size_t n = strlen(name);
        if (n > 5 && !strcmp(name + n - 5, ".list")) name[n - 5] = 0;
        snprintf(path, sizeof path, "%s/velo_rulesets/%s.list", dir, name);
        struct stat st;
        int have = !stat(path, &st) && S_ISREG(st.st_mode) && st.st_size > 0;
        if (i) b_str(r, ",");
        b_str(r, "{\"name\":"); b_jstr(r, name);
        b_str(r, ",\"url\":"); b_jstr(r, url);
        b_fmt(r, ",\"loaded\":%s,\"bytes\":%lld}", have ? "true" : "false", have ? (long long)st.st_size : 0LL);
    }
    b_str(r, "]}");
    return NULL;
}

static const char *dispatch(const char *method, const char *params, buf_t *r, client_t *cl) {
    if (!strcmp(method, "traffic.subscribe")) {
        long long every = get_num(params, "intervalMs", 1000);
        if (every > 0 && every < 100) every = 100;
        cl->every = every > 0 ? every : 0;
        cl->next = now_ms() + cl->every;
        b_fmt(r, "{\"intervalMs\":%lld}", cl->every);
        return NULL;
    }
    if (!strcmp(method, "proxies.list")) return h_list(r);
    if (!strcmp(method, "proxies.select")) return h_select(params, r);
    if (!strcmp(method, "proxies.groupDelay")) return h_group_delay(params, r, cl);
    if (!strcmp(method, "proxies.delay")) return h_delay(params);
    if (!strcmp(method, "proxies.diagnose")) return h_diagnose(params, r, cl);
    if (!strcmp(method, "proxies.diagnose.cancel")) return h_diag_cancel(params, r);
    if (!strcmp(method, "config.reload")) return h_reload(params, r);
    if (!strcmp(method, "status")) return h_status(r);
    if (!strcmp(method, "mode.set")) return h_mode(params, r);
    if (!strcmp(method, "providers.list")) return h_providers(r);
    if (!strcmp(method, "connections.closeAll")) { b_str(r, "{\"closed\":0}"); return NULL; }
    if (!strcmp(method, "system.sleep") || !strcmp(method, "system.wake")) {
        g_paused = !strcmp(method, "system.sleep");
        b_fmt(r, "{\"paused\":%s}", g_paused ? "true" : "false");
        return NULL;
    }
    snprintf(g_err, sizeof g_err, "unknown method: %s", method);
    return g_err;
}

static void handle_line(client_t *cl, const char *line) {
    buf_t out = {0}, res = {0};
    const char *e, *idv = obj_get(line, "id"), *idend = idv ? skip_value(idv) : NULL;
    char *method = get_str(line, "method");
    const char *params = obj_get(line, "params");
    if (params && *params != '{') params = NULL;
    if (!method) e = "method is required";
    else e = dispatch(method, params, &res, cl);
    b_str(&out, "{\"id\":");
    if (idend) b_put(&out, idv, (size_t)(idend - idv)); else b_str(&out, "null");
    if (e) {
        b_str(&out, ",\"error\":{\"message\":"); b_jstr(&out, e); b_str(&out, "}}\n");
    } else {
        b_str(&out, ",\"result\":"); b_str(&out, res.s ? res.s : "{}"); b_str(&out, "}\n");
    }
    if (cl->fd >= 0 && send_all(cl->fd, out.s, out.n)) { close(cl->fd); cl->fd = -1; }
    free(method); free(out.s); free(res.s);
}

static void client_read(client_t *cl) {
    char tmp[65536];
    ssize_t n = recv(cl->fd, tmp, sizeof tmp, 0);
    if (n < 0 && (errno == EINTR || errno == EAGAIN)) return;
    if (n <= 0 || cl->in.n + (size_t)n > MAX_LINE) { close(cl->fd); cl->fd = -1; return; }
    b_put(&cl->in, tmp, (size_t)n);
    char *nl;
    while (cl->fd >= 0 && cl->in.n && (nl = memchr(cl->in.s, '\n', cl->in.n))) {
        *nl = 0;
        char *line = strdup(cl->in.s);
        size_t rest = cl->in.n - (size_t)(nl + 1 - cl->in.s);
        memmove(cl->in.s, nl + 1, rest);
        cl->in.n = rest;
        cl->in.s[rest] = 0;
        if (*trim(line)) handle_line(cl, line);
        free(line);
    }
}

static void drop_dead_clients(void) {
    for (int i = 0; i < g_ncl;) {
        if (g_cl[i].fd >= 0) { i++; continue; }
        for (int k = 0; k < g_nruns;) if (g_runs[k].client == g_cl[i].id) run_remove(k); else k++;
        free(g_cl[i].in.s);
        g_cl[i] = g_cl[--g_ncl];
    }
}

static void *serve(void *arg) {
    (void)arg;
    struct pollfd pf[4 + MAX_CLIENTS];
    for (;;) {
        pthread_mutex_lock(&g_lock);
        if (g_stop) { pthread_mutex_unlock(&g_lock); break; }
        int n = 0, timeout = 1000;
        long long t = now_ms();
        pf[n++] = (struct pollfd){.fd = g_wake[0], .events = POLLIN};
        pf[n++] = (struct pollfd){.fd = g_lfd, .events = POLLIN};
        pf[n++] = (struct pollfd){.fd = g_ports[0], .events = POLLIN};
        pf[n++] = (struct pollfd){.fd = g_ports[1], .events = POLLIN};
        for (int i = 0; i < g_ncl; i++) {
            pf[n++] = (struct pollfd){.fd = g_cl[i].fd, .events = POLLIN};
            if (g_cl[i].every && g_cl[i].next - t < timeout) timeout = (int)(g_cl[i].next - t);
        }
        for (int i = 0; i < g_nruns; i++) if (g_runs[i].due - t < timeout) timeout = (int)(g_runs[i].due - t);
        int ncl = g_ncl;
        pthread_mutex_unlock(&g_lock);

        int r = poll(pf, (nfds_t)n, timeout < 0 ? 0 : timeout);
        if (r < 0 && errno != EINTR) { perror("velo stand-in: poll"); break; }

        pthread_mutex_lock(&g_lock);
        if (r > 0) {
            if (pf[0].revents) { char c[64]; while (read(g_wake[0], c, sizeof c) > 0) {} }
            for (int i = 0; i < ncl && i < g_ncl; i++)
                if (pf[4 + i].fd == g_cl[i].fd && pf[4 + i].revents && g_cl[i].fd >= 0) client_read(&g_cl[i]);
            /* listen ports: accepted and closed, no traffic is carried */
            for (int i = 2; i < 4; i++) {
                if (!pf[i].revents || pf[i].fd < 0 || pf[i].fd != g_ports[i - 2]) continue;
                int c;
                while ((c = accept(pf[i].fd, NULL, NULL)) >= 0) close(c);
            }
            if (pf[1].revents & POLLIN) {
                int c;
                while ((c = accept4(g_lfd, NULL, NULL, SOCK_CLOEXEC)) >= 0) {
                    if (g_ncl == MAX_CLIENTS) { close(c); continue; }
                    struct timeval tv = {5, 0};
                    setsockopt(c, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
                    g_cl[g_ncl++] = (client_t){.fd = c, .id = ++g_seq};
                }
            } else if (pf[1].revents) {
                fprintf(stderr, "velo stand-in: control socket failed\n");
                pthread_mutex_unlock(&g_lock);
                break;
            }
        }
        t = now_ms();
        for (int i = 0; i < g_ncl; i++) {
            client_t *cl = &g_cl[i];
            if (cl->fd < 0 || !cl->every || cl->next > t) continue;
            cl->next = t + cl->every;
            send_event(cl, "traffic", "{\"upBps\":0,\"downBps\":0,\"upTotal\":0,\"downTotal\":0,\"connections\":0}");
        }
        for (int i = 0; i < g_nruns;) {
            if (g_runs[i].due > t) { i++; continue; }
            int before = g_nruns;
            diag_step(i);
            if (g_nruns == before) i++;
        }
        drop_dead_clients();
        pthread_mutex_unlock(&g_lock);
    }
    pthread_mutex_lock(&g_lock);
    g_running = 0;
    pthread_mutex_unlock(&g_lock);
    return NULL;
}

/* after the serving thread has ended; caller holds g_lock */
static void cleanup(void) {
    if (g_lfd >= 0) { close(g_lfd); unlink(g_sock); g_lfd = -1; }
    for (int i = 0; i < 2; i++) if (g_ports[i] >= 0) { close(g_ports[i]); g_ports[i] = -1; }
    for (int i = 0; i < g_ncl; i++) { if (g_cl[i].fd >= 0) close(g_cl[i].fd); free(g_cl[i].in.s); }
    g_ncl = 0;
    while (g_nruns) run_remove(0);
    for (int i = 0; i < 2; i++) if (g_wake[i] >= 0) { close(g_wake[i]); g_wake[i] = -1; }
    if (g_tun_fd >= 0) { close(g_tun_fd); g_tun_fd = -1; }
    conf_free(g_conf);
    g_conf = NULL;
    g_running = 0;
}

/* sun_path holds 108 bytes; a longer path is bound through /proc/self/fd/<dir fd>/<name> */
static int bind_unix(int fd, const char *path) {
    struct sockaddr_un a = {.sun_family = AF_UNIX};
    int dfd = -1, rc;
    if (strlen(path) < sizeof a.sun_path) {
        strcpy(a.sun_path, path);
    } else {
        const char *slash = strrchr(path, '/');
        char dir[4096];
        if (!slash) return -1;
        snprintf(dir, sizeof dir, "%.*s", (int)(slash - path), path);
        dfd = open(*dir ? dir : "/", O_PATH | O_DIRECTORY | O_CLOEXEC);
        if (dfd < 0) return -1;
        if (snprintf(a.sun_path, sizeof a.sun_path, "/proc/self/fd/%d/%s", dfd, slash + 1)
            >= (int)sizeof a.sun_path) { close(dfd); errno = ENAMETOOLONG; return -1; }
    }
    rc = bind(fd, (struct sockaddr *)&a, sizeof a);
    if (dfd >= 0) close(dfd);
    return rc;
}

static char *jstring_dup(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* 0 ok; 1 already running; 2 conf unreadable; 3 control socket failed; 4 thread failed */
JNIEXPORT jint JNICALL Java_com_dalvetia_core_VeloCore_nativeStart(JNIEnv *env, jclass cls, jstring jconf, jstring jsock) {
    (void)cls;
    char *conf = jstring_dup(env, jconf), *sock = jstring_dup(env, jsock), err[1024];
    int rc = 0;
    pthread_mutex_lock(&g_lock);
    if (g_thread_live && g_running) { rc = 1; goto out; }
    if (g_thread_live) {               /* the previous run ended on its own: reap it */
        pthread_mutex_unlock(&g_lock);
        pthread_join(g_thread, NULL);
        pthread_mutex_lock(&g_lock);
        g_thread_live = 0;
        cleanup();
    }
    if (!conf || !sock || !*sock) { rc = 2; goto out; }
    if (!(g_conf = conf_load(conf, err, sizeof err))) { fprintf(stderr, "velo stand-in: %s\n", err); rc = 2; goto out; }
    snprintf(g_conf_path, sizeof g_conf_path, "%s", conf);
    snprintf(g_sock, sizeof g_sock, "%s", sock);
    struct stat st;
    if (!lstat(sock, &st) && S_ISSOCK(st.st_mode)) unlink(sock);
    g_lfd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (g_lfd < 0 || bind_unix(g_lfd, sock) || listen(g_lfd, 8)) {
        fprintf(stderr, "velo stand-in: control socket %s: %s\n", sock, strerror(errno));
        if (g_lfd >= 0) close(g_lfd);
        g_lfd = -1;
        cleanup();
        rc = 3;
        goto out;
    }
    if (pipe2(g_wake, O_CLOEXEC | O_NONBLOCK)) { cleanup(); rc = 4; goto out; }
    snprintf(g_mode, sizeof g_mode, "%s", g_conf->mode);
    g_paused = g_conf->start_paused;
    g_started = now_ms();
    open_ports();
    g_stop = 0;
    g_running = 1;
    if (pthread_create(&g_thread, NULL, serve, NULL)) { cleanup(); rc = 4; goto out; }
    g_thread_live = 1;
out:
    pthread_mutex_unlock(&g_lock);
    free(conf); free(sock);
    return rc;
}

/* 0 stopped; 1 nothing was running */
JNIEXPORT jint JNICALL Java_com_dalvetia_core_VeloCore_nativeStop(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (!g_thread_live) {
        if (g_tun_fd >= 0) { close(g_tun_fd); g_tun_fd = -1; }
        pthread_mutex_unlock(&g_lock);
        return 1;
    }
    g_stop = 1;
    if (write(g_wake[1], "x", 1) < 0) { /* the loop also wakes within a second */ }
    pthread_mutex_unlock(&g_lock);
    pthread_join(g_thread, NULL);
    pthread_mutex_lock(&g_lock);
    g_thread_live = 0;
    cleanup();
    pthread_mutex_unlock(&g_lock);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_dalvetia_core_VeloCore_nativeIsRunning(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    int r = g_running;
    pthread_mutex_unlock(&g_lock);
    return r ? JNI_TRUE : JNI_FALSE;
}

/* takes ownership of fd (closed on detach, stop or the next attach); never reads it */
JNIEXPORT jboolean JNICALL Java_com_dalvetia_core_VeloCore_nativeTunAttach(JNIEnv *env, jclass cls, jint fd, jint mtu) {
    (void)env; (void)cls;
    jboolean ok = JNI_FALSE;
    pthread_mutex_lock(&g_lock);
    if (g_running && fd >= 0 && mtu > 0 && mtu <= 65535 && fcntl(fd, F_GETFD) != -1) {
        if (g_tun_fd >= 0 && g_tun_fd != fd) close(g_tun_fd);
        g_tun_fd = fd;
        g_tun_mtu = mtu;
        ok = JNI_TRUE;
    }
    pthread_mutex_unlock(&g_lock);
    return ok;
}

JNIEXPORT void JNICALL Java_com_dalvetia_core_VeloCore_nativeTunDetach(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&g_lock);
    if (g_tun_fd >= 0) { close(g_tun_fd); g_tun_fd = -1; }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_dalvetia_core_VeloCore_nativeCtlProtocolVersion(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    return PROTOCOL_VERSION;
}
