/*
 * Robolectric tests of the app shell: the application class, MainActivity's theme and React root,
 * VpnCore's wiring to that application and activity, and what a back press does at each API level.
 */
package com.talvatro

import android.os.Build
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import expo.modules.vpncore.VpnCoreModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainAppTest {
  @Test
  fun startsWithVpnCoreRegisteredAndShowsTheMainComponent() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    // The React root is expected as the first child of the content view, registered under the
    // module name main.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    assertEquals("main", root.jsModuleName)

    // AppStart.vpnCore looks the module up as the JavaScript app would, so the checks below cover
    // the wiring that side sees.
    val module = AppStart.vpnCore().module
    assertTrue(module is VpnCoreModule)
    assertSame(app, module.appContext.reactContext)
    assertSame(activity, module.appContext.activityProvider?.currentActivity)
  }

  @Test
  fun backMovesTheTaskToBackUpToApi30AndFinishesFrom31() {
    val sdk = Build.VERSION.SDK_INT
    val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    try {
      // SDK_INT is forced to 30 only around onBackPressed and restored in finally, so a failing
      // call cannot leak the value into later tests.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
      old.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertTrue(shadowOf(old).isTaskMovedToBack)
    assertFalse(old.isFinishing)

    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // This runs at the SDK level Robolectric is configured with, which this assertion needs to be
    // 31 or higher.
    current.onBackPressed()
    assertFalse(shadowOf(current).isTaskMovedToBack)
    assertTrue(current.isFinishing)
  }
}
