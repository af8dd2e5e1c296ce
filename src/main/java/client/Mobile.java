/*
 * Binds Java to the native library: it loads the library during class initialization, then
 * declares the natives as public static methods plus thin Java wrappers around them. Capitalized
 * wrappers delegate to the lower-camel natives, long overloads narrow to int before reaching them,
 * and Long-suffixed helpers widen int results. Right after loading, the static block inspects the
 * running Android application through reflection and turns native debug mode on when the app is
 * marked debuggable. Logger setup is the one path whose native is private, so it always passes
 * through that debuggable check first.
 */
package client;

public final class Mobile {
    static {
        // Must come before the applyHostDebuggable call below, which may call native setDebug; if
        // loading fails, the UnsatisfiedLinkError aborts class initialization and later uses of
        // Mobile fail with NoClassDefFoundError.
        System.loadLibrary("protocolabs_mobile");
        applyHostDebuggable();
    }

    private Mobile() {
    }

    /**
     * Package-private so Client can call it; reaches ActivityThread.currentApplication through
     * reflection, and when that call yields null the method returns without touching debug mode.
     */
    static void applyHostDebuggable() {
        // Any Throwable is swallowed, including reflection failures off Android and an
        // UnsatisfiedLinkError from setDebug, so a failed check silently leaves debug mode as it
        // was and never breaks class loading.
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object app = activityThread.getMethod("currentApplication").invoke(null);
            if (app == null) return;
            Object appInfo = app.getClass().getMethod("getApplicationInfo").invoke(app);
            int flags = appInfo.getClass().getField("flags").getInt(appInfo);
            // Flags with the debuggable bit set call setDebug(true); flags without it leave debug
            // as is, since nothing here ever passes false.
            if ((flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                setDebug(true);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The debuggable check runs before the private native, so debug mode reflects the host app
     * when the native logger is installed.
     */
    public static void initLogger(Logger logger) {
        applyHostDebuggable();
        initLoggerNative(logger);
    }

    // long overload narrowing to the native int parameter.
    public static String connect(long connectionId) {
        // The explicit cast selects the native int overload instead of resolving back to this
        // method, which would recurse without end; 4294967297 becomes 1.
        return connect((int) connectionId);
    }

    // long overload narrowing to the native int parameter.
    public static void enableMemDumpOnGrowth(long threshold_percent) {
        // 5000000000 narrows to 705032704, while -1 stays -1; the cast again keeps the call from
        // resolving to this long overload.
        enableMemDumpOnGrowth((int) threshold_percent);
    }

    // long overload narrowing to the native int parameter.
    public static void enableMemDumpPeriodic(long interval_sec) {
        // Same narrowing; values within int range pass unchanged, e.g. 60 stays 60.
        enableMemDumpPeriodic((int) interval_sec);
    }

    // Widens the native int result to long.
    public static long startHttpServerLong() {
        // Plain widening keeps the sign, so a negative native result such as -1 comes back as -1L.
        return startHttpServer();
    }

    // Widens the native int result to long.
    public static long restartHttpServerLong() {
        return restartHttpServer();
    }

    // Widens the native int result to long.
    public static long getTunnelFileDescriptorLong() {
        return getTunnelFileDescriptor();
    }

    /**
     * Capitalized wrappers from here on only rename: each calls the lower-camel method of the same
     * signature, so behavior, including the narrowing in Connect(long), matches the lower-camel
     * call.
     */
    public static void SetAppDirectory(String dataDir) {
        setAppDirectory(dataDir);
    }
    public static String Connect(int connectionId) {
        return connect(connectionId);
    }
    public static String Connect(long connectionId) {
        return connect(connectionId);
    }
    public static String Disconnect() {
        return disconnect();
    }
    public static String Stop() {
        return stop();
    }
    public static String SetTagAndMode(String tag, String proxyMode) {
        return setTagAndMode(tag, proxyMode);
    }
    public static String GetTagAndMode() {
        return getTagAndMode();
    }
    /**
     * Reachable from Mobile directly; Client has no forwarder for it under either spelling.
     */
    public static String GetTunnelNetworkSettings() {
        return getTunnelNetworkSettings();
    }
    public static String SetDirectDomains(String domains) {
        return setDirectDomains(domains);
    }
    public static String SetProxyDomains(String domains) {
        return setProxyDomains(domains);
    }
    public static String SetDirectIPs(String ips) {
        return setDirectIPs(ips);
    }
    public static String SetProxyIPs(String ips) {
        return setProxyIPs(ips);
    }
    public static String SetAllowIPv6(boolean allow) {
        return setAllowIPv6(allow);
    }
    public static String OnNetworkChange() {
        return onNetworkChange();
    }
    public static String OnSleep() {
        return onSleep();
    }
    public static String OnWake() {
        return onWake();
    }
    public static String ProbeServerLatency(String protocol) {
        return probeServerLatency(protocol);
    }
    /**
     * Goes through initLogger rather than the native, so the debuggable check still runs first.
     */
    public static void InitLogger(Logger logger) {
        initLogger(logger);
    }
    public static void SetDebug(boolean debug) {
        setDebug(debug);
    }
    public static void SetSocketProtector(SocketProtector protector) {
        setSocketProtector(protector);
    }
    public static int GetTunnelFileDescriptor() {
        return getTunnelFileDescriptor();
    }
    public static String SetPhysicalInterface(String ifname) {
        return setPhysicalInterface(ifname);
    }
    public static String SetSystemDnsServers(String servers) {
        return setSystemDnsServers(servers);
    }
    public static String DumpMemorySnapshot() {
        return dumpMemorySnapshot();
    }
    public static void EnableMemDumpOnGrowth(int threshold) {
        enableMemDumpOnGrowth(threshold);
    }
    public static void EnableMemDumpPeriodic(int interval_sec) {
        enableMemDumpPeriodic(interval_sec);
    }
    public static String ListMemDumps() {
        return listMemDumps();
    }
    public static void ClearMemDumps() {
        clearMemDumps();
    }
    public static String ReadMemorySummary() {
        return readMemorySummary();
    }
    public static void SetMemoryLimit(boolean unlimited) {
        setMemoryLimit(unlimited);
    }
    public static void Startup(String configJson) {
        startup(configJson);
    }
    public static String Request(String method, String path, String bodyJson) {
        return request(method, path, bodyJson);
    }
    public static String SetAccessToken(String token) {
        return setAccessToken(token);
    }
    public static String SetFp(String fp) {
        return setFp(fp);
    }
    public static String SetFcmToken(String token) {
        return setFcmToken(token);
    }
    public static String GetAppData() {
        return getAppData();
    }
    public static String ForceGetAppData() {
        return forceGetAppData();
    }
    public static String GetCachedAppData() {
        return getCachedAppData();
    }
    public static String GetRequestHeaders() {
        return getRequestHeaders();
    }
    public static void SetAppDataCallback(AppDataCallback cb) {
        setAppDataCallback(cb);
    }
    public static int StartHttpServer() {
        return startHttpServer();
    }
    public static int RestartHttpServer() {
        return restartHttpServer();
    }
    public static String ReadCrashLog() {
        return readCrashLog();
    }
    public static String SetApiServers(String serversJson) {
        return setApiServers(serversJson);
    }

    /**
     * Each native below binds to a symbol in the library loaded by the static block; since calling
     * any static member first runs that block, none runs without a load attempt.
     */
    public static native void setAppDirectory(String dataDir);

    public static native String connect(int connectionId);

    public static native String disconnect();

    public static native String stop();

    public static native String setTagAndMode(String tag, String proxyMode);

    public static native String getTagAndMode();

    public static native String getTunnelNetworkSettings();

    public static native String setDirectDomains(String domains);

    public static native String setProxyDomains(String domains);

    public static native String setDirectIPs(String ips);

    public static native String setProxyIPs(String ips);

    public static native String setAllowIPv6(boolean allow);

    public static native String onNetworkChange();

    public static native String onSleep();

    public static native String onWake();

    public static native String probeServerLatency(String protocol);

    /**
     * Private so callers cannot skip the debuggable check in initLogger.
     */
    private static native void initLoggerNative(Logger logger);

    public static native void setDebug(boolean debug);

    public static native void setSocketProtector(SocketProtector protector);

    /**
     * Result is a plain int; getTunnelFileDescriptorLong widens it for callers that need a long.
     */
    public static native int getTunnelFileDescriptor();

    public static native String setPhysicalInterface(String ifname);

    public static native String setSystemDnsServers(String servers);

    public static native String dumpMemorySnapshot();

    /**
     * This int parameter receives both the capitalized wrapper's value and the long overload's
     * narrowed value.
     */
    public static native void enableMemDumpOnGrowth(int threshold);

    public static native void enableMemDumpPeriodic(int interval_sec);

    public static native String listMemDumps();

    public static native void clearMemDumps();

    public static native String readMemorySummary();

    public static native void setMemoryLimit(boolean unlimited);

    public static native void startup(String configJson);

    public static native String request(String method, String path, String bodyJson);

    public static native String setAccessToken(String token);

    public static native String setFp(String fp);

    public static native String setFcmToken(String token);

    public static native String getAppData();

    public static native String forceGetAppData();

    public static native String getCachedAppData();

    public static native String getRequestHeaders();

    public static native void setAppDataCallback(AppDataCallback cb);

    /**
     * Both server natives return int, which the Long helpers above widen without change.
     */
    public static native int startHttpServer();

    public static native int restartHttpServer();

    public static native String readCrashLog();

    /**
     * Like every native here, it is called without Java-side locking, so concurrent callers reach
     * native code concurrently.
     */
    public static native String setApiServers(String serversJson);
}
