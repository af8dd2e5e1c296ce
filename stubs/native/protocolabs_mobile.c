/*
 * Stand-in for libprotocolabs_mobile.so, the app's native VPN core, which can't be had here.
 * One JNI function for each native method of client.Mobile. It keeps in memory what the calls
 * set and answers from that; it moves no traffic and reaches no network beyond loopback.
 * Replies of setters and actions follow the core's rule: empty on success, an error text otherwise.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_client_Mobile_##name

static char *work_dir, *tag, *mode, *direct_domains, *proxy_domains, *direct_ips, *proxy_ips,
    *physical_if, *system_dns, *startup_config, *access_token, *fp, *fcm_token, *api_servers,
    *app_data;
static int allow_ipv6, debug, started, sleeping, network_changes, tunnel_fd = -1, http_fd = -1,
    dump_growth, dump_period, memory_unlimited, dump_count, app_data_revision;
static jobject logger, protector, app_data_callback;

/* A growable text buffer; every reply is built in one. */
typedef struct { char *s; size_t n, cap; } buf;

static void put(buf *b, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    va_start(ap, fmt);
    vsnprintf(b->s + b->n, len + 1, fmt, ap);
    va_end(ap);
    b->n += len;
}

/* Appends s as a JSON string literal. */
static void put_json(buf *b, const char *s) {
    put(b, "\"");
    for (s = s ? s : ""; *s; s++) {
        if (*s == '"' || *s == '\\') put(b, "\\%c", *s);
        else if ((unsigned char) *s < 0x20) put(b, "\\u%04x", *s);
        else put(b, "%c", *s);
    }
    put(b, "\"");
}

static jstring reply(JNIEnv *env, buf *b) {
    jstring out = (*env)->NewStringUTF(env, b->s ? b->s : "");
    free(b->s);
    return out;
}

static jstring text(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

/* Replaces *slot with a copy of the Java string (null counts as empty). */
static void keep(JNIEnv *env, char **slot, jstring value) {
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    free(*slot);
    *slot = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void keep_ref(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

/* Logs a call through the Logger; with debug on, the call's details come too. */
static void core_log(JNIEnv *env, const char *call, const char *fmt, ...) {
    if (!logger) return;
    buf b = {0};
    put(&b, "core: %s", call);
    if (debug && fmt) {
        char detail[512];
        va_list ap;
        va_start(ap, fmt);
        vsnprintf(detail, sizeof detail, fmt, ap);
        va_end(ap);
        put(&b, " (%s)", detail);
    }
    jclass cls = (*env)->GetObjectClass(env, logger);
    jmethodID log = (*env)->GetMethodID(env, cls, "log", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, logger, log, reply(env, &b));
}

/* Keeps a string setting and replies empty, logging the call. */
static jstring setting(JNIEnv *env, const char *call, char **slot, jstring value) {
    keep(env, slot, value);
    core_log(env, call, "%s", *slot);
    return text(env, "");
}

static char *work_path(const char *name) {
    if (!work_dir) return NULL;
    buf b = {0};
    put(&b, "%s/%s", work_dir, name);
    return b.s;
}

/* Appends the selection the core holds: tag, mode and IPv6, the keys getTagAndMode answers with. */
static void put_selection(buf *b) {
    put(b, "\"select\":");
    put_json(b, tag);
    put(b, ",\"mode\":");
    put_json(b, mode);
    put(b, ",\"allowIPv6\":%s", allow_ipv6 ? "true" : "false");
}

static void build_app_data(void) {
    buf b = {0};
    put(&b, "{");
    put_selection(&b);
    put(&b, ",\"connected\":%s,\"sleeping\":%s,\"device\":", tunnel_fd >= 0 ? "true" : "false",
        sleeping ? "true" : "false");
    put_json(&b, startup_config);
    put(&b, ",\"revision\":%d}", app_data_revision);
    free(app_data);
    app_data = b.s;
}

static int listen_loopback(void) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t len = sizeof addr;
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, len) || listen(fd, 16)
        || getsockname(fd, (struct sockaddr *) &addr, &len)) {
        if (fd >= 0) close(fd);
        return -1;
    }
    http_fd = fd;
    return ntohs(addr.sin_port);
}

static int http_port(void) {
    struct sockaddr_in addr;
    socklen_t len = sizeof addr;
    return http_fd >= 0 && !getsockname(http_fd, (struct sockaddr *) &addr, &len) ? ntohs(addr.sin_port) : -1;
}

FN(void, setAppDirectory)(JNIEnv *env, jclass c, jstring dir) {
    char *base = NULL;
    keep(env, &base, dir);
    free(work_dir);
    buf b = {0};
    mkdir(base, 0700);
    put(&b, "%s/.config", base);
    mkdir(b.s, 0700);
    put(&b, "/365VPN");
    mkdir(b.s, 0700);
    work_dir = b.s;
    free(base);
    core_log(env, "setAppDirectory", "%s", work_dir);
}

FN(jstring, connect)(JNIEnv *env, jclass c, jint fd) {
    core_log(env, "connect", "fd=%d", fd);
    buf b = {0};
    if (!started) put(&b, "core is not running");
    else if (fd < 0) put(&b, "invalid tunnel descriptor %d", fd);
    else if (protector) {
        /* The core keeps its own upstream socket outside the tunnel. */
        int sock = socket(AF_INET, SOCK_DGRAM, 0);
        jclass cls = (*env)->GetObjectClass(env, protector);
        jmethodID protect = (*env)->GetMethodID(env, cls, "protect", "(I)Z");
        if (!(*env)->CallBooleanMethod(env, protector, protect, sock)) put(&b, "socket protector refused socket %d", sock);
        close(sock);
    }
    if (!b.s) tunnel_fd = fd;
    return reply(env, &b);
}

FN(jstring, disconnect)(JNIEnv *env, jclass c) {
    core_log(env, "disconnect", "fd=%d", tunnel_fd);
    tunnel_fd = -1;
    return text(env, "");
}

FN(jstring, stop)(JNIEnv *env, jclass c) {
    core_log(env, "stop", NULL);
    tunnel_fd = -1;
    started = 0;
    return text(env, "");
}

FN(jstring, setTagAndMode)(JNIEnv *env, jclass c, jstring t, jstring m) {
    keep(env, &tag, t);
    keep(env, &mode, m);
    core_log(env, "setTagAndMode", "tag=%s mode=%s", tag, mode);
    return text(env, "");
}

FN(jstring, getTagAndMode)(JNIEnv *env, jclass c) {
    buf b = {0};
    put(&b, "{");
    put_selection(&b);
    put(&b, "}");
    return reply(env, &b);
}

FN(jstring, getTunnelNetworkSettings)(JNIEnv *env, jclass c) {
    buf b = {0};
    put(&b, "{\"addresses\":[\"10.111.0.2/24\"%s],", allow_ipv6 ? ",\"fd00:111::2/64\"" : "");
    put(&b, "\"routes\":[\"0.0.0.0/0\"%s],", allow_ipv6 ? ",\"::/0\"" : "");
    put(&b, "\"dns\":[\"10.111.0.1\"%s],\"mtu\":1500}", allow_ipv6 ? ",\"fd00:111::1\"" : "");
    return reply(env, &b);
}

FN(jstring, setDirectDomains)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setDirectDomains", &direct_domains, v); }
FN(jstring, setProxyDomains)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setProxyDomains", &proxy_domains, v); }
FN(jstring, setDirectIPs)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setDirectIPs", &direct_ips, v); }
FN(jstring, setProxyIPs)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setProxyIPs", &proxy_ips, v); }
FN(jstring, setPhysicalInterface)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setPhysicalInterface", &physical_if, v); }
FN(jstring, setSystemDnsServers)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setSystemDnsServers", &system_dns, v); }
FN(jstring, setAccessToken)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setAccessToken", &access_token, v); }
FN(jstring, setFp)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setFp", &fp, v); }
FN(jstring, setFcmToken)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setFcmToken", &fcm_token, v); }
FN(jstring, setApiServers)(JNIEnv *env, jclass c, jstring v) { return setting(env, "setApiServers", &api_servers, v); }

FN(jstring, setAllowIPv6)(JNIEnv *env, jclass c, jboolean allow) {
    allow_ipv6 = allow;
    core_log(env, "setAllowIPv6", "%d", allow);
    return text(env, "");
}

FN(jstring, onNetworkChange)(JNIEnv *env, jclass c) {
    network_changes++;
    core_log(env, "onNetworkChange", "count=%d", network_changes);
    return text(env, "");
}

FN(jstring, onSleep)(JNIEnv *env, jclass c) {
    sleeping = 1;
    core_log(env, "onSleep", NULL);
    return text(env, "");
}

FN(jstring, onWake)(JNIEnv *env, jclass c) {
    core_log(env, "onWake", "was sleeping=%d", sleeping);
    sleeping = 0;
    return text(env, "");
}

/* Times a connect to the core's own loopback HTTP server, the only peer within reach here. */
FN(jstring, probeServerLatency)(JNIEnv *env, jclass c, jstring protocol) {
    char *proto = NULL;
    keep(env, &proto, protocol);
    buf b = {0};
    int port = http_port();
    if (port < 0) {
        put(&b, "no server to probe");
    } else {
        struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
        struct timespec t0, t1;
        int sock = socket(AF_INET, SOCK_STREAM, 0);
        clock_gettime(CLOCK_MONOTONIC, &t0);
        int failed = connect(sock, (struct sockaddr *) &addr, sizeof addr);
        clock_gettime(CLOCK_MONOTONIC, &t1);
        close(sock);
        put(&b, "{\"protocol\":");
        put_json(&b, proto);
        put(&b, ",\"port\":%d,\"latencyUs\":%ld}", port,
            failed ? -1L : (t1.tv_sec - t0.tv_sec) * 1000000L + (t1.tv_nsec - t0.tv_nsec) / 1000);
    }
    core_log(env, "probeServerLatency", "%s", proto);
    free(proto);
    return reply(env, &b);
}

FN(void, initLoggerNative)(JNIEnv *env, jclass c, jobject l) {
    keep_ref(env, &logger, l);
    core_log(env, "initLogger", "debug=%d", debug);
}

FN(void, setDebug)(JNIEnv *env, jclass c, jboolean d) {
    debug = d;
    core_log(env, "setDebug", "%d", d);
}

FN(void, setSocketProtector)(JNIEnv *env, jclass c, jobject p) { keep_ref(env, &protector, p); }

FN(jint, getTunnelFileDescriptor)(JNIEnv *env, jclass c) { return tunnel_fd; }

static void memory_summary(buf *b) {
    FILE *f = fopen("/proc/self/status", "r");
    char line[256];
    while (f && fgets(line, sizeof line, f)) {
        if (!strncmp(line, "VmRSS", 5) || !strncmp(line, "VmHWM", 5) || !strncmp(line, "VmSize", 6)
            || !strncmp(line, "VmData", 6)) put(b, "%s", line);
    }
    if (f) fclose(f);
    put(b, "DumpOnGrowth: %d%%\nDumpPeriod: %d s\nMemoryLimit: %s", dump_growth, dump_period,
        memory_unlimited ? "unlimited" : "default");
}

FN(jstring, dumpMemorySnapshot)(JNIEnv *env, jclass c) {
    char *dir = work_path("memdumps");
    buf path = {0};
    if (dir) {
        mkdir(dir, 0700);
        put(&path, "%s/memdump-%d.dump", dir, ++dump_count);
        FILE *f = fopen(path.s, "w");
        buf summary = {0};
        memory_summary(&summary);
        if (f) fprintf(f, "%s\n", summary.s), fclose(f);
        else path.n = 0, path.s[0] = 0;
        free(summary.s);
    }
    free(dir);
    core_log(env, "dumpMemorySnapshot", "%s", path.s ? path.s : "");
    return reply(env, &path);
}

FN(void, enableMemDumpOnGrowth)(JNIEnv *env, jclass c, jint threshold) {
    dump_growth = threshold;
    core_log(env, "enableMemDumpOnGrowth", "%d", threshold);
}

FN(void, enableMemDumpPeriodic)(JNIEnv *env, jclass c, jint seconds) {
    dump_period = seconds;
    core_log(env, "enableMemDumpPeriodic", "%d", seconds);
}

/* Lists (or, with clear set, removes) the dump files: a JSON array of their paths. */
static void each_dump(buf *b, int clear) {
    char *dir = work_path("memdumps");
    DIR *d = dir ? opendir(dir) : NULL;
    struct dirent *e;
    put(b, "[");
    for (int first = 1; d && (e = readdir(d));) {
        if (strncmp(e->d_name, "memdump-", 8)) continue;
        buf file = {0};
        put(&file, "%s/%s", dir, e->d_name);
        if (clear) unlink(file.s);
        else put(b, first ? "" : ","), put_json(b, file.s), first = 0;
        free(file.s);
    }
    put(b, "]");
    if (d) closedir(d);
    free(dir);
}

FN(jstring, listMemDumps)(JNIEnv *env, jclass c) {
    buf b = {0};
    each_dump(&b, 0);
    return reply(env, &b);
}

FN(void, clearMemDumps)(JNIEnv *env, jclass c) {
    buf b = {0};
    each_dump(&b, 1);
    free(b.s);
    core_log(env, "clearMemDumps", NULL);
}

FN(jstring, readMemorySummary)(JNIEnv *env, jclass c) {
    buf b = {0};
    memory_summary(&b);
    return reply(env, &b);
}

FN(void, setMemoryLimit)(JNIEnv *env, jclass c, jboolean unlimited) {
    memory_unlimited = unlimited;
    core_log(env, "setMemoryLimit", "unlimited=%d", unlimited);
}

FN(void, startup)(JNIEnv *env, jclass c, jstring config) {
    keep(env, &startup_config, config);
    started = 1;
    core_log(env, "startup", "%s", startup_config);
}

static void put_headers(buf *b) {
    const char *names[] = {"Authorization", "X-Fp", "X-Fcm-Token", "X-Device"};
    const char *values[] = {access_token, fp, fcm_token, startup_config};
    put(b, "{");
    for (int i = 0, first = 1; i < 4; i++) {
        if (!values[i] || !*values[i]) continue;
        put(b, first ? "\"%s\":" : ",\"%s\":", names[i]);
        if (i == 0) {
            buf bearer = {0};
            put(&bearer, "Bearer %s", values[i]);
            put_json(b, bearer.s);
            free(bearer.s);
        } else {
            put_json(b, values[i]);
        }
        first = 0;
    }
    put(b, "}");
}

FN(jstring, request)(JNIEnv *env, jclass c, jstring method, jstring path, jstring body) {
    char *m = NULL, *p = NULL, *bd = NULL;
    keep(env, &m, method);
    keep(env, &p, path);
    keep(env, &bd, body);
    buf b = {0};
    put(&b, "{\"method\":");
    put_json(&b, m);
    put(&b, ",\"path\":");
    put_json(&b, p);
    put(&b, ",\"servers\":");
    put_json(&b, api_servers);
    put(&b, ",\"body\":");
    put_json(&b, bd);
    put(&b, ",\"headers\":");
    put_headers(&b);
    put(&b, "}");
    core_log(env, "request", "%s %s", m, p);
    free(m), free(p), free(bd);
    return reply(env, &b);
}

FN(jstring, getAppData)(JNIEnv *env, jclass c) {
    build_app_data();
    return text(env, app_data);
}

FN(jstring, getCachedAppData)(JNIEnv *env, jclass c) { return text(env, app_data); }

FN(jstring, forceGetAppData)(JNIEnv *env, jclass c) {
    app_data_revision++;
    build_app_data();
    core_log(env, "forceGetAppData", "revision=%d", app_data_revision);
    if (app_data_callback) {
        jclass cls = (*env)->GetObjectClass(env, app_data_callback);
        jmethodID updated = (*env)->GetMethodID(env, cls, "onAppDataUpdated", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, app_data_callback, updated, text(env, app_data));
    }
    return text(env, app_data);
}

FN(jstring, getRequestHeaders)(JNIEnv *env, jclass c) {
    buf b = {0};
    put_headers(&b);
    return reply(env, &b);
}

FN(void, setAppDataCallback)(JNIEnv *env, jclass c, jobject cb) { keep_ref(env, &app_data_callback, cb); }

FN(jint, startHttpServer)(JNIEnv *env, jclass c) {
    int port = http_port();
    if (port < 0) port = listen_loopback();
    core_log(env, "startHttpServer", "port=%d", port);
    return port;
}

FN(jint, restartHttpServer)(JNIEnv *env, jclass c) {
    if (http_fd >= 0) close(http_fd);
    http_fd = -1;
    int port = listen_loopback();
    core_log(env, "restartHttpServer", "port=%d", port);
    return port;
}

FN(jstring, readCrashLog)(JNIEnv *env, jclass c) {
    char *path = work_path("crash.log");
    FILE *f = path ? fopen(path, "r") : NULL;
    buf b = {0};
    char chunk[4096];
    size_t n;
    while (f && (n = fread(chunk, 1, sizeof chunk, f)) > 0) put(&b, "%.*s", (int) n, chunk);
    if (f) fclose(f), unlink(path);
    free(path);
    return reply(env, &b);
}
