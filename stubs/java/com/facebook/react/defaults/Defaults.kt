// Stand-ins for React Native's default New Architecture entry point and activity delegate.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  val fabricEnabled: Boolean = true
}

/**
 * Here fabricEnabled is only stored, while React Native's delegate reports it through
 * isFabricEnabled to choose the renderer.
 */
open class DefaultReactActivityDelegate(
  activity: Activity,
  mainComponentName: String,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
