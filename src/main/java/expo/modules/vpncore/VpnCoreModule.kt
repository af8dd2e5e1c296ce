/*
 * Connects a JS module to an Android VPN service and a native core library (Mobile). JS calls are
 * either forwarded to the core, handled by small function objects, or used by connect and stop to
 * drive LocalVpnService. While JS observes events, a broadcast receiver picks up connection
 * progress. Each status is copied into LocalVpnService's static fields and emitted as
 * onVpnStatusChanged. connect keeps one pending promise, which the permission dialog result or the
 * first connected/disconnected broadcast settles. The module also lists installed apps with cached
 * PNG icons and shares a diagnostics text report through a FileProvider.
 */
package expo.modules.vpncore

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import client.Mobile
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class VpnCoreModule : Module() {

  companion object {
    /**
     * Kept on the companion, so every instance of the module shares one flag.
     */
    var deviceInfoSet: Boolean = false
  }

  /**
   * Passed to startActivityForResult for the VPN consent dialog; OnActivityResult ignores results
   * that carry any other request code.
   */
  private val VPN_REQUEST_CODE = 999
  /**
   * Holds at most one promise; a later connect replaces whatever is stored here.
   */
  private var pendingPromise: Promise? = null
  /**
   * Non-null exactly while a receiver is registered, which lets registerStatusReceiver skip a
   * second registration.
   */
  private var statusReceiver: BroadcastReceiver? = null

  // Push VPN status to JS and remember it on LocalVpnService.
  fun emitVpnStatus(status: String, tag: String, mode: String) {
    // The fields are written even when no JS listener is attached, so OnStartObserving can later
    // replay the last known status.
    LocalVpnService.currentStatus = status
    LocalVpnService.tag = tag
    LocalVpnService.mode = mode
    sendEvent(
      "onVpnStatusChanged",
      mapOf(
        "status" to status,
        "mode" to mode,
        "tag" to tag
      )
    )
  }

  // Receive status changes from LocalVpnService broadcasts.
  // Keeps JS state in sync and resolves/rejects the pending connect().
  private fun registerStatusReceiver(context: Context) {
    if (statusReceiver != null) return

    statusReceiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent) {
        // Extra guard; the filter below already limits delivery to this action.
        if (intent.action != "expo.modules.vpncore.VPN_STATUS_CHANGED") return

        // A broadcast without a status is dropped completely: no event is emitted and the pending
        // promise is left alone. Missing tag or mode fall back to the last values stored on
        // LocalVpnService.
        val status = intent.getStringExtra("status") ?: return
        val tag = intent.getStringExtra("tag") ?: LocalVpnService.tag
        val mode = intent.getStringExtra("mode") ?: LocalVpnService.mode
        val err = intent.getStringExtra("error") ?: ""

        emitVpnStatus(status, tag, mode)

        // Any status other than connected or disconnected leaves the promise pending. With an
        // empty error extra the rejection message becomes "connection failed".
        if (pendingPromise != null) {
          if (status == "connected") {
            pendingPromise?.resolve("ok")
            pendingPromise = null
          } else if (status == "disconnected") {
            pendingPromise?.reject("VPN_ERROR", err.ifEmpty { "connection failed" }, null)
            pendingPromise = null
          }
        }
      }
    }

    val filter = IntentFilter("expo.modules.vpncore.VPN_STATUS_CHANGED")
    // The flag overload is used from API 33 on. RECEIVER_NOT_EXPORTED limits delivery to
    // broadcasts sent by this app; below 33 the app's signature-level permission does the same.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.registerReceiver(
        statusReceiver,
        filter,
        "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",
        null
      )
    }
  }

  private fun unregisterStatusReceiver(context: Context?) {
    val receiver = statusReceiver ?: return
    // Unregistering a receiver the context doesn't know throws. That exception is ignored and the
    // field is cleared anyway, so a later OnStartObserving can register again.
    try {
      context?.unregisterReceiver(receiver)
    } catch (_: Exception) {
    }
    statusReceiver = null
  }

  /** Caches the app icon as `[iconDir]/[packageName].png` and returns its path, or null on failure. */
  private fun cacheAppIcon(
    pm: PackageManager,
    applicationInfo: ApplicationInfo,
    iconDir: File,
    packageName: String
  ): String? {
    // The package name is the cache key. An existing non-empty file is returned without comparing
    // it to the current icon, so a cached icon stays until the file is removed.
    val iconFile = File(iconDir, "$packageName.png")
    if (iconFile.isFile && iconFile.length() > 0) {
      return iconFile.absolutePath
    }
    // Removes a leftover empty file before the icon is rendered again.
    if (iconFile.exists()) {
      iconFile.delete()
    }
    val drawable = applicationInfo.loadIcon(pm)
    val bitmapToCompress = drawableToSoftwareBitmap(drawable)
    // True only when drawableToSoftwareBitmap created a new bitmap. A BitmapDrawable's own bitmap
    // belongs to the drawable and must not be recycled. Example: a plain software BitmapDrawable
    // returns the same object, giving false; a vector or layered icon is drawn into a new bitmap,
    // giving true.
    val ownsRecycle = bitmapToCompress != (drawable as? BitmapDrawable)?.bitmap
    return try {
      writeAppIconPng(iconDir, iconFile, bitmapToCompress)
      if (iconFile.isFile && iconFile.length() > 0) {
        iconFile.absolutePath
      } else {
        null
      }
    } catch (e: Exception) {
      // Deleting the partial file matters: the next call would reuse any non-empty file as a valid
      // icon.
      runCatching { if (iconFile.exists()) iconFile.delete() }
      Log.w("VpnCore", "Failed to cache icon for $packageName", e)
      null
    } finally {
      if (ownsRecycle && !bitmapToCompress.isRecycled) {
        bitmapToCompress.recycle()
      }
    }
  }

  private fun drawableToSoftwareBitmap(icon: Drawable): Bitmap {
    if (icon is BitmapDrawable) {
      val b = icon.bitmap
      // Hardware-config bitmaps live only in graphics memory, so they are redrawn into an
      // ARGB_8888 software bitmap instead of being returned.
      val isHardwareBitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && b?.config == Bitmap.Config.HARDWARE
      if (b != null && !b.isRecycled && !isHardwareBitmap) {
        return b
      }
    }
    // A drawable with no intrinsic size reports a non-positive width or height. createBitmap
    // rejects zero or negative dimensions, so such drawables get a 1x1 bitmap.
    val w = if (icon.intrinsicWidth > 0) icon.intrinsicWidth else 1
    val h = if (icon.intrinsicHeight > 0) icon.intrinsicHeight else 1
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    icon.setBounds(0, 0, canvas.width, canvas.height)
    icon.draw(canvas)
    return out
  }

  @Throws(IOException::class)
  private fun writeAppIconPngFile(iconFile: File, bitmap: Bitmap) {
    // use closes the stream even when compress returns false. The quality argument has no effect
    // for lossless PNG.
    FileOutputStream(iconFile).use { out ->
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
        throw IOException("PNG compress failed")
      }
    }
  }

  @Throws(IOException::class)
  private fun writeAppIconPng(iconDir: File, iconFile: File, bitmap: Bitmap) {
    // The directory is created up front. If the first write still fails because the directory
    // vanished in the meantime (the system can clear cacheDir), it is recreated and the write is
    // retried once. A second failure propagates to cacheAppIcon.
    if (!iconDir.isDirectory && !iconDir.mkdirs()) {
      throw IOException("Unable to create icon cache dir")
    }
    try {
      writeAppIconPngFile(iconFile, bitmap)
    } catch (e: FileNotFoundException) {
      if (!iconDir.isDirectory && !iconDir.mkdirs()) {
        throw e
      }
      writeAppIconPngFile(iconFile, bitmap)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("VpnCore")

    // onAppDataUpdated is emitted through the AppDataUpdater installed in OnStartObserving.
    Events("onVpnStatusChanged", "onAppDataUpdated")

    // Watch VPN status while JS listens, then clean up broadcast registration.
    OnStartObserving {
      val context = appContext.reactContext
      if (context != null) {
        registerStatusReceiver(context)
      }
      val updateModeTag = UpdateModeTagAction(this@VpnCoreModule)
      LocalVpnService.statusListener = VpnStatusHandler(updateModeTag, this@VpnCoreModule)
      // Checks the cached status against the system. If an app VPN is up but the cache says
      // otherwise, the status is forced to connected. If the cache says connected but there is no
      // VPN and no service instance, it becomes disconnected. Any other mismatch, such as a cached
      // transitional status, is kept as is.
      var initialStatus = LocalVpnService.currentStatus
      if (context != null) {
        val connected = isAppVpnConnected(context)
        if (connected && initialStatus != "connected") {
          initialStatus = "connected"
          LocalVpnService.currentStatus = initialStatus
        } else if (!connected && initialStatus == "connected" && LocalVpnService.instance == null) {
          initialStatus = "disconnected"
          LocalVpnService.currentStatus = initialStatus
        }
      }
      // Runs before the emit, so any tag or mode change it writes to LocalVpnService is included
      // in the replayed event.
      updateModeTag()
      emitVpnStatus(initialStatus, LocalVpnService.tag, LocalVpnService.mode)
      Mobile.setAppDataCallback(
        AppDataUpdater(AppDataUpdateHandler(this@VpnCoreModule))
      )
    }

    OnStopObserving {
      // Undoes each registration from OnStartObserving. The core's app-data callback and the
      // status listener only exist while JS is observing.
      LocalVpnService.statusListener = null
      unregisterStatusReceiver(appContext.reactContext)
      Mobile.setAppDataCallback(null)
    }

    // Handles the system VPN permission dialog result.
    // If confirmed, starts LocalVpnService; if canceled, rejects the pending promise.
    OnActivityResult { activity, payload ->
      if (payload.requestCode == VPN_REQUEST_CODE) {
        if (payload.resultCode == Activity.RESULT_OK) {
          // Uses the tag and mode that connect stored just before opening the dialog. The pending
          // promise stays open until the service broadcasts connected or disconnected.
          val serviceIntent = Intent(activity, LocalVpnService::class.java)
          serviceIntent.putExtra("tag", LocalVpnService.tag)
          serviceIntent.putExtra("mode", LocalVpnService.mode)
          activity.startService(serviceIntent)
        } else {
          // User pressed "Deny" on the VPN permission dialog
          pendingPromise?.reject("ERR_CANCELED", "User canceled VPN permission", null)
          pendingPromise = null
        }
      }
    }

    // ---- startup ----
    Function("startup") { deviceId: String ->
      val context = appContext.reactContext ?: appContext.activityProvider?.currentActivity
      // The core is initialised before startup, even if both context lookups return null.
      initMobileCore(context)
      Mobile.startup(deviceId)
      return@Function "Core environment initialized."
    }

    // ---- setAccessToken ----
    Function("setAccessToken") { token: String ->
      return@Function SetAccessTokenFunction()(arrayOf(token))
    }

    // ---- setFP ----
    Function("setFP") { fp: String ->
      return@Function SetFpFunction()(arrayOf(fp))
    }

    // ---- setFcmToken ----
    Function("setFcmToken") { fcmToken: String ->
      return@Function SetFcmTokenFunction()(arrayOf(fcmToken))
    }

    // ---- setTagAndMode ----
    Function("setTagAndMode") { tag: String, mode: String ->
      val context = appContext.reactContext ?: appContext.activityProvider?.currentActivity
      if (context != null) {
        // The diagnostics log is prepared only when a context exists; the append runs either way.
        CoreDiagnosticsLog.prepare(context.filesDir)
      }
      CoreDiagnosticsLog.append("VPN action=select tag=$tag mode=$mode", "App")
      Mobile.setTagAndMode(tag, mode)
      LocalVpnService.tag = tag
      LocalVpnService.mode = mode
      // The event carries no status key, and currentStatus is left unchanged, unlike
      // emitVpnStatus.
      sendEvent("onVpnStatusChanged", mapOf("mode" to mode, "tag" to tag))
      return@Function
    }

    // ---- getTagAndMode ----
    Function("getTagAndMode") {
      return@Function GetTagAndModeFunction()(arrayOf())
    }

    // ---- getAllowIPv6 ----
    Function("getAllowIPv6") {
      return@Function AllowIPv6Function()(arrayOf())
    }

    // ---- setAllowIPv6 ----
    AsyncFunction("setAllowIPv6") { allow: Boolean ->
      val context = appContext.reactContext ?: appContext.activityProvider?.currentActivity
      initMobileCore(context)
      Mobile.setAllowIPv6(allow)
      // The core setting is updated first, then the running service is told through
      // applyAllowIPv6.
      LocalVpnService.applyAllowIPv6(context, allow)
      return@AsyncFunction ""
    }

    // ---- getAppData ----
    AsyncFunction("getAppData") {
      return@AsyncFunction GetAppDataFunction()(arrayOf())
    }

    // ---- forceGetAppData ----
    AsyncFunction("forceGetAppData") {
      return@AsyncFunction ForceGetAppDataFunction()(arrayOf())
    }

    // ---- onAppWake ----
    AsyncFunction("onAppWake") {
      // The core is woken even without a React context; the service only gets a WAKE intent when
      // it is active.
      Mobile.onWake()
      // Forward the wake to the running VPN service
      val context = appContext.reactContext ?: return@AsyncFunction ""
      if (LocalVpnService.isActive(context)) {
        val serviceIntent = Intent(context, LocalVpnService::class.java)
        serviceIntent.action = "expo.modules.vpncore.WAKE"
        context.startService(serviceIntent)
      }
      return@AsyncFunction ""
    }

    // ---- startHttpServer ----
    Function("startHttpServer") {
      return@Function StartHttpServerFunction()(arrayOf())
    }

    // ---- restartHttpServer ----
    Function("restartHttpServer") {
      return@Function RestartHttpServerFunction()(arrayOf())
    }

    // ---- getInstalledPackages ----
    AsyncFunction("getInstalledPackages") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null) {
        promise.reject("NO_CONTEXT", "No react context", null)
        return@AsyncFunction
      }
      try {
        val pm = context.packageManager
        // From Android 11 on, the system filters this list by package visibility rules.
        val installed = pm.getInstalledPackages(0)
        val result = mutableListOf<Map<String, String>>()
        val iconDir = File(context.cacheDir, "app_icons")
        for (pkg in installed) {
          try {
            // Packages without applicationInfo, and this app itself, are left out. A failure on
            // one package only skips that entry, and a failed icon cache gives an empty iconPath.
            val appInfo = pkg.applicationInfo ?: continue
            if (pkg.packageName == context.packageName) continue

            val appName = appInfo.loadLabel(pm).toString()
            val iconPath =
              cacheAppIcon(pm, appInfo, iconDir, pkg.packageName) ?: ""

            result.add(
              mapOf(
                "packageName" to pkg.packageName,
                "appName" to appName,
                "iconPath" to iconPath,
              )
            )
          } catch (e: Exception) {
            Log.w("VpnCore", "Skipping package ${pkg.packageName}", e)
          }
        }
        promise.resolve(result)
      } catch (e: Exception) {
        Log.e("VpnCore", "getInstalledPackages failed", e)
        promise.reject("GET_PACKAGES_FAILED", e.message ?: "getInstalledPackages failed", e)
      }
    }

    // ---- writeSkipPackages ----
    Function("writeSkipPackages") { skipPackages: String ->
      val context = appContext.reactContext
      if (context != null) {
        val file = File(context.filesDir, "skip_packages.txt")
        // Replaces the whole file on each call; without a React context the call does nothing.
        file.writeText(skipPackages)
      }
      return@Function
    }

    // ---- connect ----
    AsyncFunction("connect") { tag: String, mode: String, promise: Promise ->
      val context = appContext.reactContext ?: appContext.activityProvider?.currentActivity
      initMobileCore(context)
      // Tag and mode are stored before the activity check, so they persist even when the call is
      // rejected with NO_ACTIVITY.
      Mobile.setTagAndMode(tag, mode)
      LocalVpnService.tag = tag
      LocalVpnService.mode = mode

      val activity = appContext.activityProvider?.currentActivity

      if (activity == null) {
        promise.reject("NO_ACTIVITY", "No valid foreground activity found", null)
        return@AsyncFunction
      }

      // Stored before prepare, so it can be settled by the dialog path (OnActivityResult) or by
      // the status broadcasts.
      pendingPromise = promise

      // Returns null when the user has already consented; otherwise it returns the Intent for the
      // system consent dialog.
      val intent = VpnService.prepare(activity)
      if (intent != null) {
        activity.startActivityForResult(intent, VPN_REQUEST_CODE)
      } else {
        // Permission already granted — start service directly
        val serviceIntent = Intent(activity, LocalVpnService::class.java)
        serviceIntent.putExtra("tag", tag)
        serviceIntent.putExtra("mode", mode)
        activity.startService(serviceIntent)
      }
    }

    // ---- resetTunnel ----
    AsyncFunction("resetTunnel") { promise: Promise ->
      ResolveOkAsyncFunction()(arrayOf(), promise)
    }

    // ---- stop ----
    AsyncFunction("stop") {
      val context = appContext.reactContext ?: appContext.activityProvider?.currentActivity
      if (context != null) {
        CoreDiagnosticsLog.prepare(context.filesDir)
      }
      CoreDiagnosticsLog.append(
        "VPN action=disconnect tag=${LocalVpnService.tag} mode=${LocalVpnService.mode} source=app",
        "App"
      )
      // disconnecting and disconnected are emitted on either side of stopVpn whatever it does.
      // emitVpnStatus does not touch pendingPromise, so a pending connect is settled only by a
      // service broadcast.
      emitVpnStatus("disconnecting", LocalVpnService.tag, LocalVpnService.mode)
      LocalVpnService.stopVpn(context)
      emitVpnStatus("disconnected", LocalVpnService.tag, LocalVpnService.mode)
    }

    // ---- request ----
    AsyncFunction("request") { method: String, path: String, body: String ->
      return@AsyncFunction RequestFunction()(arrayOf(method, path, body))
    }

    // ---- readMemorySummary ----
    Function("readMemorySummary") {
      return@Function ReadMemorySummaryFunction()(arrayOf())
    }

    // ---- exportDiagnostics ----
    // Builds a diagnostics report (memory summary, crash log, dump file index,
    // core log) and opens the system share sheet with it.
    AsyncFunction("exportDiagnostics") { promise: Promise ->
      val context = appContext.reactContext
      val activity = appContext.activityProvider?.currentActivity
      if (context == null || activity == null) {
        promise.reject("NO_CONTEXT", "no React context or activity", null)
        return@AsyncFunction
      }

      try {
        val uris = arrayListOf<Uri>()
        val authority = "${context.packageName}.vpncoreprovider"

        val memSummary = Mobile.readMemorySummary()
        val crashLog = Mobile.readCrashLog()

        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val appVersionName = pInfo.versionName ?: "?"
        // longVersionCode exists from API 28; older devices use the deprecated int versionCode.
        val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          pInfo.longVersionCode.toString()
        } else {
          @Suppress("DEPRECATION")
          pInfo.versionCode.toString()
        }

        val baseDir = File(context.filesDir, ".config/365VPN")
        val memdumpsDir = File(baseDir, "memdumps")

        // Locale.US keeps the digits ASCII, and the UTC zone makes the literal Z suffix correct.
        val isoFmt = SimpleDateFormat(
          "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val generatedAt = isoFmt.format(Date())

        // listFiles returns null when the directory is missing, which turns into an empty list.
        // Files are sorted by name, descending.
        val dumps = memdumpsDir.listFiles { f ->
          f.isFile && (f.name.endsWith(".dump") || f.name.startsWith("memdump_"))
        }?.sortedByDescending { it.name } ?: emptyList<File>()

        val report = StringBuilder()
        report.append("365VPN Diagnostics\n")
        report.append("==================\n")
        report.append("Generated:        ").append(generatedAt).append('\n')
        report.append("App:              ").append(context.packageName)
          .append(" ").append(appVersionName)
          .append(" (build ").append(appVersionCode).append(")\n")
        report.append("Device:           ").append(Build.MANUFACTURER)
          .append(" ").append(Build.MODEL).append('\n')
        report.append("OS:               Android ").append(Build.VERSION.RELEASE)
          .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
        report.append("WorkingDir:       ").append(baseDir.absolutePath).append('\n')
        report.append("MemDump dir:      ").append(memdumpsDir.absolutePath).append("\n\n")

        report.append("Main-app memory\n")
        report.append("---------------\n")
        report.append(memSummary).append("\n\n")

        report.append("Crash log (cleared on export)\n")
        report.append("-----------------------------\n")
        if (crashLog.isEmpty()) {
          report.append("(empty — no recent panics)\n")
        } else {
          report.append(crashLog).append('\n')
        }

        // Index of on-disk dump files
        report.append("\nMemory dumps on disk (").append(dumps.size).append(")\n")
        report.append("-----------------------------\n")
        dumps.forEach { f ->
          report.append(f.name).append("  (").append(f.length()).append(" bytes)\n")
        }
        if (dumps.isEmpty()) {
          report.append("(no on-device dumps yet — VPN may not have run since install)\n")
        }

        // Core log
        CoreDiagnosticsLog.prepare(context.filesDir)
        val cacheDiagnosticsDir = File(context.cacheDir, "diagnostics")
        cacheDiagnosticsDir.mkdirs()
        val coreLogContent = CoreDiagnosticsLog.snapshot()
        report.append("\n\nCore log (InitLogger, last 1MB)\n")
        report.append("--------------------------------\n")
        if (coreLogContent.isEmpty()) {
          report.append("(empty — connect VPN once to capture core logs)\n")
        } else {
          report.append(coreLogContent)
          // Keeps a trailing newline so the report always ends on a complete line.
          if (!coreLogContent.endsWith("\n")) report.append('\n')
        }

        // The file name is fixed, so each export overwrites the previous report in the cache.
        val diagnosticsFile = File(cacheDiagnosticsDir, "365vpn-diagnostics.txt")
        diagnosticsFile.writeText(report.toString())
        // The authority must match a FileProvider declared for this package. getUriForFile throws
        // for paths the provider doesn't cover, and that exception is rejected as
        // DIAGNOSTICS_ERROR.
        uris.add(FileProvider.getUriForFile(context, authority, diagnosticsFile))

        // Fire the system share sheet
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
          type = "*/*"
          putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
          putExtra(Intent.EXTRA_SUBJECT, "365VPN Diagnostics")
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK is set on the chooser, and the read grant is set on both the share intent and
        // the chooser. The promise resolves with "shared" as soon as the chooser is launched, not
        // when the user finishes sharing.
        val chooser = Intent.createChooser(share, "Export Diagnostics").apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(chooser)
        promise.resolve("shared")
      } catch (e: Exception) {
        promise.reject("DIAGNOSTICS_ERROR", e.message ?: "unknown error", e)
      }
    }
  }
}
