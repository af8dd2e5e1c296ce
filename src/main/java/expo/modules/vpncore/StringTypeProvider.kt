/*
 * When invoked, returns the reflected Kotlin type of String as a KType.
 */
package expo.modules.vpncore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
