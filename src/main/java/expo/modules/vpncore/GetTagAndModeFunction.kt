/*
 * Ignores its arguments and returns the raw result of Mobile.getTagAndMode().
 */
package expo.modules.vpncore

import client.Mobile

class GetTagAndModeFunction : (Array<Any?>) -> Any? {
    override fun invoke(it: Array<Any?>): Any? {
        return Mobile.getTagAndMode()
    }
}
