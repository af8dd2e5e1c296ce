/*
 * Ignores all arguments and resolves the given promise with the string "ok".
 */
package expo.modules.vpncore

import expo.modules.kotlin.Promise

class ResolveOkAsyncFunction : (Array<Any?>, Promise) -> Unit {
    override fun invoke(args: Array<Any?>, promise: Promise) {
        promise.resolve("ok")
    }
}
