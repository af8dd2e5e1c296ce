// Stand-ins for the Expo modules API (its runtime is on the JavaScript host, not here): the module
// base class and the ModuleDefinition builder in the forms the app's module uses.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  internal val listeners = mutableListOf<(String, Map<String, Any?>?) -> Unit>()

  abstract fun definition(): ModuleDefinitionData

  /** Sends an event to the JavaScript listeners; with none listening it is dropped. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    listeners.toList().forEach { it(name, body) }
  }
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

/** A function as JavaScript sees it: its argument count, and whether a promise comes last. */
class FunctionDefinition(
  val async: Boolean,
  val argCount: Int,
  val takesPromise: Boolean,
  val body: (Array<out Any?>) -> Any?,
)

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

class ModuleDefinitionData {
  var name = ""
    private set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, FunctionDefinition>()
  var onStartObserving: () -> Unit = {}
    private set
  var onStopObserving: () -> Unit = {}
    private set
  var onActivityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
    private set

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun OnStartObserving(body: () -> Unit) {
    onStartObserving = body
  }

  fun OnStopObserving(body: () -> Unit) {
    onStopObserving = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun define(name: String, async: Boolean, params: Int, takesPromise: Boolean, body: (Array<out Any?>) -> Any?) {
    functions[name] = FunctionDefinition(async, if (takesPromise) params - 1 else params, takesPromise, body)
  }

  fun Function(name: String, body: () -> Any?) = define(name, false, 0, false) { body() }

  /**
   * Hands the argument over by an unchecked cast; Expo converts each JavaScript value to the
   * declared parameter type and throws on one that does not fit.
   */
  fun <R, P0> Function(name: String, body: (P0) -> R) = define(name, false, 1, false) { body(it[0] as P0) }

  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) =
    define(name, false, 2, false) { body(it[0] as P0, it[1] as P1) }

  fun AsyncFunction(name: String, body: () -> Any?) = define(name, true, 0, false) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, true, 1, P0::class == Promise::class) { body(it[0] as P0) }

  inline fun <R, P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    define(name, true, 2, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }

  inline fun <R, P0, P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, true, 3, P2::class == Promise::class) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
}
