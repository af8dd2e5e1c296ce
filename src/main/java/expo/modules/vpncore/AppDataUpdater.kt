package expo.modules.vpncore

import client.AppDataCallback

/**
 * AppDataUpdater receives app data updates from the core
 * and forwards them to the JS layer via sendEventCallback.
 */
internal class AppDataUpdater(
  private val sendEventCallback: (String) -> Unit,
) : AppDataCallback {
  override fun onAppDataUpdated(data: String) {
    // The string is passed on unchanged, with no parsing or filtering here.
    sendEventCallback(data)
  }
}
