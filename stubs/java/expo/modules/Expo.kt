// Stand-ins for the Expo runtime's host side: the modules package that autolinking generates, the
// host that creates its modules, the activity delegate wrapper and the lifecycle dispatcher.
package expo.modules

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.vpncore.VpnCoreModule

class ExpoModulesPackage : ReactPackage {
  /** The modules autolinking found in the app's Expo modules. */
  val moduleClasses: List<Class<out Module>> = listOf(VpnCoreModule::class.java)
}

/** The host: creates each linked module with one app context and answers the JavaScript side. */
class ExpoReactHost(context: Context, packageList: List<ReactPackage>) : ReactHost {
  val appContext = AppContext(context)

  private val modules = packageList.filterIsInstance<ExpoModulesPackage>()
    .flatMap { it.moduleClasses }
    .map { ModuleHolder(it.getDeclaredConstructor().newInstance().apply { appContext = this@ExpoReactHost.appContext }) }
    .associateBy { it.name }

  /** What `requireNativeModule(name)` gives the JavaScript app. */
  fun requireNativeModule(name: String): ModuleHolder =
    modules[name] ?: throw IllegalArgumentException("Cannot find native module '$name'")

  /**
   * Only records the activity for the modules; React Native's host also resumes its React context
   * and JavaScript runtime.
   */
  override fun onHostResume(activity: Activity) {
    appContext.activityProvider?.currentActivity = activity
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { it.definition.onActivityResult(activity, payload) }
  }
}

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ExpoReactHost(context, packageList)
}

/**
 * Forwards each call straight to the wrapped delegate; Expo's wrapper also runs the linked
 * packages' activity lifecycle listeners around it.
 */
class ReactActivityDelegateWrapper(
  activity: Activity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    delegate.onActivityResult(requestCode, resultCode, data)
}

/** Hands application lifecycle events to the linked packages' listeners: none of them has one. */
object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
