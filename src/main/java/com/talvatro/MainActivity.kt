package com.talvatro

import android.os.Build
import android.os.Bundle
import androidx.core.view.WindowCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Set the theme to AppTheme BEFORE onCreate to support
    // the splash screen API on Android 12+
    setTheme(R.style.AppTheme)

    // Registers the Expo Splash Screen for this root Activity.
    SplashScreenManager.registerOnActivity(this)

    // Draw behind system bars for true edge-to-edge layout.
    WindowCompat.setDecorFitsSystemWindows(window, false)

    // Passing null instead of savedInstanceState means no fragment or view state from an earlier
    // instance is restored, so the React tree is always rebuilt from scratch.
    super.onCreate(null)
  }

  override fun onStop() {
    super.onStop()
    // splashScreen exists only from API 31, and this runs on 31–33 only; runCatching swallows any
    // failure so onStop never throws from here.
    if (Build.VERSION.SDK_INT in Build.VERSION_CODES.S..Build.VERSION_CODES.TIRAMISU) {
      runCatching {
        splashScreen.clearOnExitAnimationListener()
      }
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    val delegate = object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        fabricEnabled
    ){}
    return ReactActivityDelegateWrapper(
            this,
            true,
            delegate
    )
  }

  /**
   * Back navigation:
   * - On API 30 and below, move the task to the back instead of finishing.
   * - On API 31+, use the default back navigation.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // moveTaskToBack returns false when this activity is not the task root; then it falls back
      // to the default behaviour, which finishes.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }

    super.invokeDefaultOnBackPressed()
  }
}
