/*
 * Casts the first argument to Promise, resolves it with "ok", then returns Unit.
 */
package expo.modules.vpncore

import expo.modules.kotlin.Promise

class ResolveOkDestructuredFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        (it[0] as Promise).resolve("ok")
        return Unit
    }
}
