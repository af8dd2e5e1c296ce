/*
 * Ignores its arguments and returns whatever Mobile.startHttpServer() gives back.
 */
package expo.modules.vpncore

import client.Mobile

class StartHttpServerFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return Mobile.startHttpServer()
    }
}
