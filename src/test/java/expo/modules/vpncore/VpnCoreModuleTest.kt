/*
 * Drives VpnCore by function name through AppStart, whose androidsPart runs after each call. It
 * answers consent dialogs and runs, stops and destroys services, so promises that wait on Android
 * settle before they are read. The listener flattens every event into one map. tearDown removes it
 * and destroys the services each test started, because LocalVpnService keeps status, listener and
 * instance in companion fields that outlive a test. Cases cover the core's replies, app data
 * events, installed packages, the diagnostics export, connecting with and without consent, the
 * tunnel's contents and the first status event.
 */
package expo.modules.vpncore

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import client.Mobile
import com.talvatro.AppStart
import com.talvatro.MainActivity
import com.talvatro.ShadowTunnelBuilder
import expo.modules.kotlin.PromiseImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.Inet6Address

/** VpnCore called by function name as the JavaScript app calls it, with Android's part done. */
@RunWith(RobolectricTestRunner::class)
class VpnCoreModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * An AppStart instance, used here only for androidsPart, its consent answer and the services it
   * started.
   */
  private val android = AppStart()
  private val vpnCore = AppStart.vpnCore()
  private val events = mutableListOf<Map<String, Any?>>()
  /**
   * Example: onVpnStatusChanged with body {status=connected} is stored as
   * {event=onVpnStatusChanged, status=connected}.
   */
  private val listener: (String, Map<String, Any?>?) -> Unit = { name, body -> events += mapOf("event" to name) + body.orEmpty() }
  /**
   * Null until openActivity runs, and then androidsPart has no activity to answer consent dialogs
   * on.
   */
  private var activity: Activity? = null

  @Before
  fun setUp() {
    // currentStatus is a companion field that survives between tests, and some tests set it to
    // connected.
    LocalVpnService.currentStatus = "disconnected"
  }

  @After
  fun tearDown() {
    vpnCore.removeListener(listener)
    android.services.values.forEach { it.destroy() }
  }

  /**
   * vpnCore.call returns a plain value, or a PromiseImpl for async functions; androidsPart runs
   * right after, so a promise waiting on Android can settle first.
   */
  private fun call(name: String, vararg args: Any?) = vpnCore.call(name, *args).also { android.androidsPart(activity) }

  private fun async(name: String, vararg args: Any?) = call(name, *args) as PromiseImpl

  private fun openActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

  /**
   * Only status events carry a status key; the rest are dropped.
   */
  private fun statuses() = events.mapNotNull { it["status"] }

  private fun connectedWithConsentGiven(): PromiseImpl {
    // A null prepare result means consent is already given, so connect shows no dialog.
    ShadowVpnService.setPrepareResult(null)
    openActivity()
    vpnCore.addListener(listener)
    call("startup", "device-1")
    return async("connect", "node-1", "global")
  }

  @Test
  fun startupThenTagAndModeReachTheCoreTheEventAndTheDiagnosticsLog() {
    assertEquals("Core environment initialized.", call("startup", "device-1"))
    vpnCore.addListener(listener)
    // Adding a listener emits an initial status event, so the list is cleared before the call
    // under test.
    events.clear()
    call("setTagAndMode", "node-7", "global")
    // setTagAndMode emits a status event whose body holds only mode and tag, with no status key.
    assertEquals(listOf(mapOf("event" to "onVpnStatusChanged", "mode" to "global", "tag" to "node-7")), events)
    val tagAndMode = JSONObject(call("getTagAndMode") as String)
    assertEquals("node-7", tagAndMode.getString("select"))
    assertEquals("global", tagAndMode.getString("mode"))
    val log = CoreDiagnosticsLog.snapshot()
    assertTrue(log, log.contains("[App] VPN action=select tag=node-7 mode=global"))
    assertTrue(log, log.contains("[App] core: setTagAndMode"))
  }

  @Test
  fun tokensRequestsAndCoreQueriesReturnTheCoresReplies() {
    call("startup", "device-1")
    assertEquals("", call("setAccessToken", "tok-1"))
    assertEquals("", call("setFP", "fp-1"))
    assertEquals("", call("setFcmToken", "fcm-1"))
    // The core's reply echoes the request and the headers it sends: tok-1 becomes Bearer tok-1,
    // fp-1 goes in X-Fp and fcm-1 in X-Fcm-Token.
    val reply = JSONObject(async("request", "POST", "/v1/ping", "{\"a\":1}").value as String)
    assertEquals("POST", reply.getString("method"))
    assertEquals("/v1/ping", reply.getString("path"))
    assertEquals("{\"a\":1}", reply.getString("body"))
    val headers = reply.getJSONObject("headers")
    assertEquals("Bearer tok-1", headers.getString("Authorization"))
    assertEquals("fp-1", headers.getString("X-Fp"))
    assertEquals("fcm-1", headers.getString("X-Fcm-Token"))

    assertEquals("ok", async("resetTunnel").value)
    assertTrue((call("readMemorySummary") as String).contains("VmRSS"))
    assertTrue(call("startHttpServer") as Int > 0)
    assertTrue(call("restartHttpServer") as Int > 0)
  }

  @Test
  fun allowIPv6IsSetAndRead() {
    // setAllowIPv6 is async and resolves with an empty string; getAllowIPv6 answers synchronously
    // with a Boolean.
    assertEquals("", async("setAllowIPv6", true).value)
    assertEquals(true, call("getAllowIPv6"))
    async("setAllowIPv6", false)
    assertEquals(false, call("getAllowIPv6"))
  }

  @Test
  fun appDataReachesOnAppDataUpdatedOnlyWhileListening() {
    call("startup", "device-1")
    // Called before the listener is added, so this update produces no event.
    async("forceGetAppData")
    vpnCore.addListener(listener)
    events.clear()
    val data = async("forceGetAppData").value as String
    assertEquals(listOf(mapOf("event" to "onAppDataUpdated", "data" to data)), events)
    assertEquals("device-1", JSONObject(async("getAppData").value as String).getString("device"))
    vpnCore.removeListener(listener)
    async("forceGetAppData")
    // Still one event: after removeListener, further updates are not delivered.
    assertEquals(1, events.size)
  }

  @Test
  fun installedPackagesListOtherAppsWithCachedIcons() {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.example.other"
      applicationInfo = ApplicationInfo().apply {
        packageName = "com.example.other"
        nonLocalizedLabel = "Other"
      }
    })
    @Suppress("UNCHECKED_CAST")
    val apps = async("getInstalledPackages").value as List<Map<String, String>>
    // The app's own package is left out of the list.
    assertFalse(apps.any { it["packageName"] == app.packageName })
    val other = apps.single { it["packageName"] == "com.example.other" }
    assertEquals("Other", other["appName"])
    val icon = File(other["iconPath"]!!)
    // Icons are cached as PNG files named by package under cacheDir/app_icons.
    assertEquals(File(app.cacheDir, "app_icons/com.example.other.png"), icon)
    assertTrue(icon.length() > 0)
  }

  @Test
  fun exportDiagnosticsSharesTheReportThroughTheFileProvider() {
    // With no activity open yet, the export rejects with NO_CONTEXT.
    assertEquals("NO_CONTEXT", async("exportDiagnostics").code)
    val activity = openActivity()
    call("startup", "device-1")
    // This writes one memory dump, so the report lists exactly one dump on disk.
    Mobile.dumpMemorySnapshot()
    // Called directly rather than through call, so androidsPart does not take the started chooser
    // off the queue before nextStartedActivity reads it.
    val promise = vpnCore.call("exportDiagnostics") as PromiseImpl
    assertEquals("shared", promise.value)

    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    val uri = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
    assertEquals("content://com.talvatro.vpncoreprovider/diagnostics/365vpn-diagnostics.txt", uri.toString())
    val report = File(app.cacheDir, "diagnostics/365vpn-diagnostics.txt").readText()
    listOf("365VPN Diagnostics", "Main-app memory", "VmRSS", "Memory dumps on disk (1)", "Core log", "core: startup")
      .forEach { assertTrue(it, report.contains(it)) }
  }

  @Test
  fun connectWithConsentGivenBuildsTheTunnelAndResolvesOk() {
    val promise = connectedWithConsentGiven()
    assertEquals("ok", promise.value)
    // distinct drops repeats but keeps the order of first sight; disconnected is the initial event
    // from addListener.
    assertEquals(listOf("disconnected", "connecting", "connected"), statuses().distinct())
    assertTrue(Mobile.getTunnelFileDescriptor() >= 0)
    assertTrue(LocalVpnService.isActive(app))
    // buildTunnel uses the app_name string as the session name.
    assertEquals("Talvatro", ShadowTunnelBuilder.lastConfig!!.session)
  }

  @Test
  fun connectThroughTheConsentDialogAndWithoutAnActivity() {
    // With no activity to show the consent dialog from, connect rejects with NO_ACTIVITY.
    assertEquals("NO_ACTIVITY", async("connect", "node-1", "global").code)
    openActivity()
    call("startup", "device-1")
    vpnCore.addListener(listener)
    // androidsPart now answers the dialog with RESULT_CANCELED, which surfaces as ERR_CANCELED.
    android.consent = false
    assertEquals("ERR_CANCELED", async("connect", "node-1", "global").code)
    android.consent = true
    assertEquals("ok", async("connect", "node-1", "global").value)
  }

  @Test
  fun theCoreRefusingTheTunnelEndsInVpnError() {
    ShadowVpnService.setPrepareResult(null)
    openActivity()
    vpnCore.addListener(listener)
    // Once the core is stopped, Mobile.connect in startTunnel returns core is not running, and the
    // service shuts down with that text as the error.
    Mobile.stop()
    val promise = async("connect", "node-1", "global")
    assertEquals("VPN_ERROR", promise.code)
    assertEquals("core is not running", promise.message)
    assertEquals("disconnected", LocalVpnService.currentStatus)
    // -1 is the core's answer while it holds no tunnel.
    assertEquals(-1, Mobile.getTunnelFileDescriptor())
  }

  @Test
  fun stopEndsTheTunnelAndEmitsDisconnected() {
    connectedWithConsentGiven()
    events.clear()
    async("stop")
    // LocalVpnService reports only connecting, connected and disconnected, so disconnecting comes
    // from the module's stop.
    assertEquals(listOf("disconnecting", "disconnected"), statuses().distinct())
    assertEquals(-1, Mobile.getTunnelFileDescriptor())
    // Empty because shutdown calls stopSelf, and androidsPart destroys services that stopped
    // themselves.
    assertTrue(android.services.isEmpty())
    assertFalse(LocalVpnService.isActive(app))
  }

  @Test
  fun theTunnelLeavesSkippedAppsOutAndTakesIPv6OnlyWhenAllowed() {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.skip" })
    // The text is stored as given. buildTunnel reads two names from it; the absent package throws
    // NameNotFoundException and is skipped, so only one app is disallowed.
    call("writeSkipPackages", "com.example.skip,\ncom.example.absent")
    assertEquals("com.example.skip,\ncom.example.absent", File(app.filesDir, "skip_packages.txt").readText())
    // This is set before connecting, so the first build drops every IPv6 address and route.
    async("setAllowIPv6", false)
    connectedWithConsentGiven()
    val config = ShadowTunnelBuilder.lastConfig!!
    assertEquals(listOf("com.example.skip"), config.disallowedApplications)
    assertFalse(config.addresses.any { it.address is Inet6Address })

    val first = Mobile.getTunnelFileDescriptor()
    async("setAllowIPv6", true)
    val rebuilt = ShadowTunnelBuilder.lastConfig!!
    assertTrue(rebuilt.addresses.any { it.address is Inet6Address })
    assertTrue(rebuilt.routes.any { it.destination.address is Inet6Address })
    // The new descriptor is established before the old one is closed, so the two numbers must
    // differ.
    assertTrue(Mobile.getTunnelFileDescriptor() != first)
  }

  @Test
  fun theFirstStatusEventReconcilesWithTheSystemAndStoppingUndoesObserving() {
    // currentStatus says connected, but no service runs and the system shows no VPN, so the first
    // event reports disconnected.
    LocalVpnService.currentStatus = "connected"
    vpnCore.addListener(listener)
    assertEquals(listOf("disconnected"), statuses())
    vpnCore.removeListener(listener)
    // Removing the last listener also clears LocalVpnService.statusListener.
    assertNull(LocalVpnService.statusListener)

    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    val vpn = ShadowNetworkCapabilities.newInstance()
    shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
    // The active network now carries the VPN transport that isAppVpnConnected checks, so the
    // system's answer, not currentStatus, decides the next first event.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
    events.clear()
    vpnCore.addListener(listener)
    assertEquals(listOf("connected"), statuses())
  }

  @Test
  fun onAppWakeIsForwardedOnlyToARunningService() {
    openActivity()
    vpnCore.call("onAppWake")
    // With no tunnel service running, onAppWake starts nothing.
    assertNull(shadowOf(app).peekNextStartedService())
    connectedWithConsentGiven()
    vpnCore.call("onAppWake")
    // Once connected, the wake reaches LocalVpnService as an ACTION_WAKE start; peek leaves it
    // queued.
    assertEquals(LocalVpnService.ACTION_WAKE, shadowOf(app).peekNextStartedService().action)
  }
}
