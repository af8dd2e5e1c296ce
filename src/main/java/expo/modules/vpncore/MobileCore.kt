/*
 * Sets up the core library once for each files directory and checks whether the system has a VPN
 * network up. initMobileCore is synchronized and records the directory it last prepared, so
 * repeated calls, such as each LocalVpnService start, return at once.
 */
package expo.modules.vpncore

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import client.Mobile
import java.io.File

// The files directory the core was last prepared for.
private var coreFilesDir: File? = null

/**
 * Prepares the diagnostics log and the core in the app's files directory (the core keeps
 * .config/365VPN there) and installs GoLogger as the core's logger, once for each files directory,
 * which in an app is once per process. Without a context it does nothing.
 */
@Synchronized
fun initMobileCore(context: Context?) {
  val filesDir = context?.filesDir ?: return
  if (filesDir == coreFilesDir) return
  CoreDiagnosticsLog.prepare(filesDir)
  Mobile.setAppDirectory(filesDir.absolutePath)
  Mobile.initLogger(GoLogger())
  // This is recorded last, so if a setup step throws, the directory stays unmarked and the next
  // call tries again.
  coreFilesDir = filesDir
}

/** Whether the system reports a VPN network up. */
fun isAppVpnConnected(context: Context): Boolean {
  val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
  val network = cm.activeNetwork ?: return false
  return cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
}
