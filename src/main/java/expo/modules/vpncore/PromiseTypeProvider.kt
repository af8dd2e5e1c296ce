/*
 * When invoked, returns the reflected Kotlin type of Promise as a KType.
 */
package expo.modules.vpncore

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
