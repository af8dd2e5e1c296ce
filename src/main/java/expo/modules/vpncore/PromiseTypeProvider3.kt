/*
 * Returns the reflected Promise KType, exactly as PromiseTypeProvider does.
 */
package expo.modules.vpncore

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider3 : () -> KType {
    override fun invoke(): KType = typeOf<Promise>()
}
