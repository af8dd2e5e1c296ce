/*
 * Exposes the native library through static methods, each passing its arguments straight to the
 * same-named method of Mobile and handing back that method's result unchanged. Each lower-camel
 * method has a capitalized twin that calls Mobile's capitalized wrapper, which in turn calls the
 * lower-camel native, so either spelling reaches the same native state. Class initialization pulls
 * in Mobile first, which loads the library and applies the host app's debuggable flag before any
 * forwarder runs. Logger setup repeats that flag check just before the native logger is installed.
 */
package client;

/** Static facade: forwards every call to {@link Mobile} (JNI against libprotocolabs_mobile.so). */
public final class Client {
    static {
        // Referencing Mobile here forces its static initializer to run first, which loads the
        // library and already performs this same check; this call repeats it, and neither run can
        // switch debug off, only on.
        Mobile.applyHostDebuggable();
    }

    /**
     * Private so the class is never instantiated; all access goes through the static methods.
     */
    private Client() {
    }

    public static void setAppDirectory(String dataDir) {
        Mobile.setAppDirectory(dataDir);
    }

    /**
     * Int overload binds to Mobile's native connect(int) directly, with no conversion.
     */
    public static String connect(int connectionId) {
        return Mobile.connect(connectionId);
    }

    /**
     * Long overload goes through Mobile's narrowing wrapper, which keeps only the low 32 bits:
     * 4294967297 (2^32 + 1) reaches native code as 1, and 2147483648 arrives as -2147483648.
     */
    public static String connect(long connectionId) {
        return Mobile.connect(connectionId);
    }

    public static String disconnect() {
        return Mobile.disconnect();
    }

    public static String stop() {
        return Mobile.stop();
    }

    public static String setTagAndMode(String tag, String proxyMode) {
        return Mobile.setTagAndMode(tag, proxyMode);
    }

    public static String getTagAndMode() {
        return Mobile.getTagAndMode();
    }

    public static String setDirectDomains(String domains) {
        return Mobile.setDirectDomains(domains);
    }

    public static String setProxyDomains(String domains) {
        return Mobile.setProxyDomains(domains);
    }

    public static String setDirectIPs(String ips) {
        return Mobile.setDirectIPs(ips);
    }

    public static String setProxyIPs(String ips) {
        return Mobile.setProxyIPs(ips);
    }

    public static String setAllowIPv6(boolean allow) {
        return Mobile.setAllowIPv6(allow);
    }

    public static String onNetworkChange() {
        return Mobile.onNetworkChange();
    }

    public static String onSleep() {
        return Mobile.onSleep();
    }

    public static String onWake() {
        return Mobile.onWake();
    }

    public static String probeServerLatency(String protocol) {
        return Mobile.probeServerLatency(protocol);
    }

    /**
     * Runs the debuggable check, then Mobile.initLogger runs it once more before calling its
     * private native, so this path checks twice before the native logger is installed.
     */
    public static void initLogger(Logger logger) {
        Mobile.applyHostDebuggable();
        Mobile.initLogger(logger);
    }

    public static void setDebug(boolean debug) {
        Mobile.setDebug(debug);
    }

    /**
     * Hands the protector object to native code unchanged; a null argument is forwarded as null
     * with no check on this side.
     */
    public static void setSocketProtector(SocketProtector protector) {
        Mobile.setSocketProtector(protector);
    }

    /**
     * The descriptor is the native int as-is; Mobile also offers a long-widened variant that keeps
     * the sign, so -1 stays -1.
     */
    public static int getTunnelFileDescriptor() {
        return Mobile.getTunnelFileDescriptor();
    }

    public static String setPhysicalInterface(String ifname) {
        return Mobile.setPhysicalInterface(ifname);
    }

    public static String dumpMemorySnapshot() {
        return Mobile.dumpMemorySnapshot();
    }

    /**
     * The int goes to the native directly; Mobile's long overload is not chosen for an int
     * argument, so no narrowing happens on this path.
     */
    public static void enableMemDumpOnGrowth(int threshold) {
        Mobile.enableMemDumpOnGrowth(threshold);
    }

    /**
     * Same int path as above: the value reaches native code without conversion or range checks.
     */
    public static void enableMemDumpPeriodic(int interval_sec) {
        Mobile.enableMemDumpPeriodic(interval_sec);
    }

    public static String listMemDumps() {
        return Mobile.listMemDumps();
    }

    public static void clearMemDumps() {
        Mobile.clearMemDumps();
    }

    public static String readMemorySummary() {
        return Mobile.readMemorySummary();
    }

    public static void setMemoryLimit(boolean unlimited) {
        Mobile.setMemoryLimit(unlimited);
    }

    /**
     * Returns nothing, so the outcome of native startup is not reported through this method's
     * result.
     */
    public static void startup(String configJson) {
        Mobile.startup(configJson);
    }

    /**
     * All three strings pass through untouched; no JSON or path validation happens on the Java
     * side.
     */
    public static String request(String method, String path, String bodyJson) {
        return Mobile.request(method, path, bodyJson);
    }

    public static String setAccessToken(String token) {
        return Mobile.setAccessToken(token);
    }

    public static String setFp(String fp) {
        return Mobile.setFp(fp);
    }

    public static String setFcmToken(String token) {
        return Mobile.setFcmToken(token);
    }

    public static String getAppData() {
        return Mobile.getAppData();
    }

    public static String forceGetAppData() {
        return Mobile.forceGetAppData();
    }

    public static String getCachedAppData() {
        return Mobile.getCachedAppData();
    }

    public static String getRequestHeaders() {
        return Mobile.getRequestHeaders();
    }

    /**
     * The callback object is handed to native code as-is; Client keeps no reference of its own.
     */
    public static void setAppDataCallback(AppDataCallback cb) {
        Mobile.setAppDataCallback(cb);
    }

    /**
     * The int result is passed back unchanged; restartHttpServer below follows the same path.
     */
    public static int startHttpServer() {
        return Mobile.startHttpServer();
    }

    public static int restartHttpServer() {
        return Mobile.restartHttpServer();
    }

    public static String readCrashLog() {
        return Mobile.readCrashLog();
    }

    public static String setApiServers(String serversJson) {
        return Mobile.setApiServers(serversJson);
    }

    /**
     * Capitalized twins start here; each calls Mobile's capitalized wrapper, which calls the
     * lower-camel native, adding one static hop but reaching the same native state as the methods
     * above.
     */
    public static void SetAppDirectory(String dataDir) {
        Mobile.SetAppDirectory(dataDir);
    }

    public static String Connect(int connectionId) {
        return Mobile.Connect(connectionId);
    }

    /**
     * Ends in the same narrowing as connect(long): Mobile.Connect(long) calls
     * Mobile.connect(long), which casts to int, so 4294967297 again arrives as 1.
     */
    public static String Connect(long connectionId) {
        return Mobile.Connect(connectionId);
    }

    public static String Disconnect() {
        return Mobile.Disconnect();
    }

    public static String Stop() {
        return Mobile.Stop();
    }

    public static String SetTagAndMode(String tag, String proxyMode) {
        return Mobile.SetTagAndMode(tag, proxyMode);
    }

    public static String GetTagAndMode() {
        return Mobile.GetTagAndMode();
    }

    public static String SetDirectDomains(String domains) {
        return Mobile.SetDirectDomains(domains);
    }

    public static String SetProxyDomains(String domains) {
        return Mobile.SetProxyDomains(domains);
    }

    public static String SetDirectIPs(String ips) {
        return Mobile.SetDirectIPs(ips);
    }

    public static String SetProxyIPs(String ips) {
        return Mobile.SetProxyIPs(ips);
    }

    public static String SetAllowIPv6(boolean allow) {
        return Mobile.SetAllowIPv6(allow);
    }

    public static String OnNetworkChange() {
        return Mobile.OnNetworkChange();
    }

    public static String OnSleep() {
        return Mobile.OnSleep();
    }

    public static String OnWake() {
        return Mobile.OnWake();
    }

    public static String ProbeServerLatency(String protocol) {
        return Mobile.ProbeServerLatency(protocol);
    }

    /**
     * Repeats the check before Mobile.InitLogger, which leads through Mobile.initLogger to one
     * more check, so this spelling also runs it twice before the native logger call.
     */
    public static void InitLogger(Logger logger) {
        Mobile.applyHostDebuggable();
        Mobile.InitLogger(logger);
    }

    public static void SetDebug(boolean debug) {
        Mobile.SetDebug(debug);
    }

    public static void SetSocketProtector(SocketProtector protector) {
        Mobile.SetSocketProtector(protector);
    }

    public static int GetTunnelFileDescriptor() {
        return Mobile.GetTunnelFileDescriptor();
    }

    public static String SetPhysicalInterface(String ifname) {
        return Mobile.SetPhysicalInterface(ifname);
    }

    /**
     * Reaches Mobile's native setSystemDnsServers through the capitalized wrapper; Client offers
     * this setter under the capitalized name alone.
     */
    public static String SetSystemDnsServers(String servers) {
        return Mobile.SetSystemDnsServers(servers);
    }

    public static String DumpMemorySnapshot() {
        return Mobile.DumpMemorySnapshot();
    }

    public static void EnableMemDumpOnGrowth(int threshold) {
        Mobile.EnableMemDumpOnGrowth(threshold);
    }

    public static void EnableMemDumpPeriodic(int interval_sec) {
        Mobile.EnableMemDumpPeriodic(interval_sec);
    }

    public static String ListMemDumps() {
        return Mobile.ListMemDumps();
    }

    public static void ClearMemDumps() {
        Mobile.ClearMemDumps();
    }

    public static String ReadMemorySummary() {
        return Mobile.ReadMemorySummary();
    }

    public static void SetMemoryLimit(boolean unlimited) {
        Mobile.SetMemoryLimit(unlimited);
    }

    public static void Startup(String configJson) {
        Mobile.Startup(configJson);
    }

    public static String Request(String method, String path, String bodyJson) {
        return Mobile.Request(method, path, bodyJson);
    }

    public static String SetAccessToken(String token) {
        return Mobile.SetAccessToken(token);
    }

    public static String SetFp(String fp) {
        return Mobile.SetFp(fp);
    }

    public static String SetFcmToken(String token) {
        return Mobile.SetFcmToken(token);
    }

    public static String GetAppData() {
        return Mobile.GetAppData();
    }

    public static String ForceGetAppData() {
        return Mobile.ForceGetAppData();
    }

    public static String GetCachedAppData() {
        return Mobile.GetCachedAppData();
    }

    public static String GetRequestHeaders() {
        return Mobile.GetRequestHeaders();
    }

    public static void SetAppDataCallback(AppDataCallback cb) {
        Mobile.SetAppDataCallback(cb);
    }

    public static int StartHttpServer() {
        return Mobile.StartHttpServer();
    }

    public static int RestartHttpServer() {
        return Mobile.RestartHttpServer();
    }

    public static String ReadCrashLog() {
        return Mobile.ReadCrashLog();
    }

    /**
     * Like every forwarder here, it adds no locking, so concurrent calls reach native code
     * concurrently and any ordering between them is left to callers.
     */
    public static String SetApiServers(String serversJson) {
        return Mobile.SetApiServers(serversJson);
    }
}
