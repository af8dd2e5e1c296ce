/*
 * Casts the first argument to String? and returns Mobile.setAccessToken's result.
 */
package expo.modules.vpncore

import client.Mobile

class SetAccessTokenFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return Mobile.setAccessToken(it[0] as String?)
    }
}
