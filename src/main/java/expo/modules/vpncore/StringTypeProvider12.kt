/*
 * Returns the reflected String KType, exactly as StringTypeProvider does.
 */
package expo.modules.vpncore

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider12 : () -> KType {
    override fun invoke(): KType = typeOf<String>()
}
