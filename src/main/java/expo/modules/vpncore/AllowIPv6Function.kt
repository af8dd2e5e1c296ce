/*
 * Reports whether the core's tag-and-mode JSON sets allowIPv6, defaulting to false.
 */
package expo.modules.vpncore

import client.Mobile
import org.json.JSONObject

class AllowIPv6Function : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return try {
            val modeTagJson = Mobile.getTagAndMode()
            // Null, blank or unparsable input all end as false.
            val json = JSONObject(if (modeTagJson.isNullOrBlank()) "{}" else modeTagJson)
            json.optBoolean("allowIPv6", false)
        } catch (_: Exception) {
            false
        }
    }
}
