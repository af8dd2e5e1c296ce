/*
 * When invoked, returns the reflected Kotlin type of Boolean as a KType.
 */
package expo.modules.vpncore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<Boolean>()
}
