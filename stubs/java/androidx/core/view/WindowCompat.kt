// Small replacement for androidx.core's WindowCompat (not served by the registries here).
package androidx.core.view

import android.os.Build
import android.view.View
import android.view.Window

object WindowCompat {
  /** With false, the window's content is laid out behind the system bars. */
  @JvmStatic
  @Suppress("DEPRECATION")
  fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(decorFitsSystemWindows)
      return
    }
    val decor = window.decorView
    val behind = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    decor.systemUiVisibility =
      if (decorFitsSystemWindows) decor.systemUiVisibility and behind.inv() else decor.systemUiVisibility or behind
  }
}
