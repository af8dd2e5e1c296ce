// Stand-ins for React Native's host classes (the JavaScript runtime does not run on a JVM): only
// the members the app calls, joined the way the real host joins them.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import expo.modules.ExpoModulesPackage

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  fun onHostResume(activity: Activity)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

/** The package list that autolinking generates: here the Expo modules package alone. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(ExpoModulesPackage())
}

object ReactNativeApplicationEntryPoint {
  /** Loads React Native's native libraries: none are needed here. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}

/** The root view that shows a component registered from JavaScript (plain: no JavaScript here). */
class ReactRootView(context: Context, val jsModuleName: String?) : FrameLayout(context)

open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    // Only shows an empty plain view; React Native's delegate instead starts the JavaScript app
    // named by mainComponentName in its root view.
    activity.setContentView(ReactRootView(activity, mainComponentName))
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    reactHost.onActivityResult(activity, requestCode, resultCode, data)
}
