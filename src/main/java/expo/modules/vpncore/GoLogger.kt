package expo.modules.vpncore

import android.util.Log
import client.Logger

/**
 * GoLogger forwards core log messages to LogCat and to the diagnostics log.
 */
internal class GoLogger : Logger {
  override fun log(msg: String) {
    Log.d("VpnCore", msg)
    // Every core message is also written to the diagnostics file tagged "App".
    CoreDiagnosticsLog.append(msg, "App")
  }
}
