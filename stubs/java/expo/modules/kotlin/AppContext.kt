// Stand-ins for the Expo modules runtime (it runs on the JavaScript host, which is not here): the
// app context that modules see, the promise of an async function, and the handle through which
// the JavaScript app calls a module by function name and listens to its events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class ActivityProvider {
  var currentActivity: Activity? = null
    internal set
}

class AppContext(val reactContext: Context?) {
  val activityProvider: ActivityProvider? = ActivityProvider()
}

/** The promise the JavaScript side awaits; it keeps what settled it first. */
class PromiseImpl : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  override fun resolve(value: Any?) {
    if (!settled) this.value = value.takeUnless { it == Unit }
    settled = true
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (!settled) {
      this.code = code
      this.message = message
    }
    settled = true
  }
}

class ModuleHolder(val module: Module) {
  val definition = module.definition()
  val name = definition.name

  /**
   * Calls a function with the JavaScript arguments: a Function's value comes back (or its exception
   * is thrown), an AsyncFunction's comes back as a promise, rejected when the body throws.
   */
  fun call(function: String, vararg args: Any?): Any? {
    val f = definition.functions[function]
      ?: throw IllegalArgumentException("Function '$function' not found in module '$name'")
    // Demands exactly argCount arguments; Expo also accepts a call that leaves off trailing
    // nullable parameters.
    fun checkArgs() = require(args.size == f.argCount) {
      "Received ${args.size} arguments, but ${f.argCount} was expected"
    }
    if (!f.async) return f.body(args.also { checkArgs() }).takeUnless { it == Unit }
    val promise = PromiseImpl()
    try {
      checkArgs()
      val result = f.body(if (f.takesPromise) arrayOf(*args, promise) else arrayOf(*args))
      if (!f.takesPromise) promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
    }
    return promise
  }

  /** The first listener starts the module's observing, and removing the last one stops it. */
  fun addListener(listener: (String, Map<String, Any?>?) -> Unit) {
    module.listeners += listener
    if (module.listeners.size == 1) definition.onStartObserving()
  }

  fun removeListener(listener: (String, Map<String, Any?>?) -> Unit) {
    if (module.listeners.remove(listener) && module.listeners.isEmpty()) definition.onStopObserving()
  }
}
