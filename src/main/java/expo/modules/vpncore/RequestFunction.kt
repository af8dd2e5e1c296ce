/*
 * Passes the first three arguments, each cast to String?, to Mobile.request.
 */
package expo.modules.vpncore

import client.Mobile

class RequestFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return Mobile.request(it[0] as String?, it[1] as String?, it[2] as String?)
    }
}
