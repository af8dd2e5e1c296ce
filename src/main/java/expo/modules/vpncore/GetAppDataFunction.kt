/*
 * Ignores its arguments and returns whatever Mobile.getAppData() gives back.
 */
package expo.modules.vpncore

import client.Mobile

class GetAppDataFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return Mobile.getAppData()
    }
}
