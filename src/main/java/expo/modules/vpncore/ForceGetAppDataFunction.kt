/*
 * Ignores its arguments and returns whatever Mobile.forceGetAppData() gives back.
 */
package expo.modules.vpncore

import client.Mobile

class ForceGetAppDataFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return Mobile.forceGetAppData()
    }
}
