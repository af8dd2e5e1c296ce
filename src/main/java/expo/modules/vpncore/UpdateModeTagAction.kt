package expo.modules.vpncore

import android.content.Context
import client.Mobile
import org.json.JSONObject

/**
 * Function to update VPN service mode and tag from the mobile core
 * Initializes mobile core and extracts mode and tag information
 * 
 * 从移动端核心更新 VPN 服务模式和标签的函数
 * 初始化移动端核心并提取模式和标签信息
 */
class UpdateModeTagAction(
    private val module: VpnCoreModule
) : () -> Unit {
    override fun invoke() {
        // Any exception is swallowed, so this callback never throws to its caller.
        try {
            // Falls back to the current activity when no React context exists; context may still
            // be null.
            val context: Context? = module.appContext.reactContext 
                ?: module.appContext.activityProvider?.currentActivity
            initMobileCore(context)
            
            val modeTagJson = Mobile.getTagAndMode()
            
            // A null or blank reply is parsed as an empty object, leaving tag and mode unchanged.
            val json = JSONObject(if (modeTagJson.isNullOrBlank()) "{}" else modeTagJson)
            if (json.has("select")) {
                LocalVpnService.tag = json.optString("select", LocalVpnService.tag)
            }
            if (json.has("mode")) {
                LocalVpnService.mode = json.optString("mode", LocalVpnService.mode)
            }
        } catch (_: Exception) {
        }
    }
}
