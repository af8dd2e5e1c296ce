/*
 * Running start is a test like any other. Each instance keeps the services it created and the
 * consent answer; androidsPart reads both, and VpnCoreModuleTest sets them.
 */
package com.talvatro

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.facebook.react.ReactApplication
import expo.modules.ExpoReactHost
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * Starts the app under Robolectric as Android would (application, then MainActivity), then plays
 * the JavaScript app's part: listens to VpnCore's events and calls its functions one by one from a
 * calls file (-Dcalls=..., default start/calls.txt), printing every result, rejection and event.
 * A line `consent allow` or `consent deny` sets the answer to the next VPN consent dialogs.
 * Android's part that Robolectric only records is done here (androidsPart, which the tests use
 * too): consent dialogs are answered, started services run, and the share chooser is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  /**
   * Keyed by class name, so each service class has at most one controller; a repeat start goes to
   * the existing one.
   */
  val services = mutableMapOf<String, ServiceController<out Service>>()
  /**
   * consent deny sets this false; consent alone or with any other word sets it true.
   */
  var consent = true

  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("started ${activity.application.javaClass.simpleName}, ${activity.javaClass.simpleName}")
    val vpnCore = vpnCore()
    vpnCore.addListener { name, body -> println("  event $name $body") }
    // Lines are trimmed; blank lines and lines starting with # are skipped.
    File(System.getProperty("calls") ?: "start/calls.txt").readLines().map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .forEach { line ->
        val words = line.split(Regex("\\s+"))
        println("> $line")
        if (words[0] == "consent") {
          consent = words.getOrNull(1) != "deny"
          return@forEach
        }
        // Words that are exactly true or false become Booleans, and the rest stay strings:
        // setAllowIPv6 true passes Boolean true, while connect node-1 global passes two strings.
        val args = words.drop(1).map<String, Any> { it.toBooleanStrictOrNull() ?: it }.toTypedArray()
        val result = try {
          vpnCore.call(words[0], *args)
        } catch (e: Exception) {
          println("  threw $e")
          return@forEach
        }
        // Android's part runs before printing, so a promise waiting on consent or the service can
        // settle first.
        androidsPart(activity)
        println("  " + if (result !is PromiseImpl) "returned $result" else when {
          // An async call whose promise is still open after androidsPart is printed as pending.
          !result.settled -> "pending"
          result.code != null -> "rejected ${result.code}: ${result.message}"
          else -> "resolved ${result.value}"
        })
      }
  }

  /** Does what Android would do for the app's requests until none is left. */
  fun androidsPart(activity: Activity?) {
    val app = RuntimeEnvironment.getApplication()
    // The loop repeats because handling one request can raise the next, as when a granted consent
    // starts the VPN service.
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      // Android destroys a service that stopped itself.
      services.values.removeIf { shadowOf(it.get()).isStoppedBySelf && it.destroy() != null }
      val shown = activity?.let { shadowOf(it).nextStartedActivityForResult }
      val started = shadowOf(app).nextStartedService
      val stopped = shadowOf(app).nextStoppedService
      when {
        // Order matters: a request for a result (requestCode 0 or more, as the consent dialog
        // uses) is answered first, then services start or stop, and a plain started activity such
        // as the share chooser (requestCode -1) is only printed.
        shown != null && shown.requestCode >= 0 -> {
          println("  android: VPN consent ${if (consent) "allowed" else "denied"}")
          shadowOf(activity).receiveResult(shown.intent, if (consent) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        }
        started != null -> runService(started)
        // A stop for a service not held here is ignored.
        stopped != null -> services.remove(stopped.component!!.className)?.destroy()
        shown != null -> {
          val target = shown.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
          println("  android: shows ${shown.intent.action} of ${target?.action} ${target?.extras}")
        }
        else -> return
      }
    }
  }

  /** Delivers a start to the service, creating it first where it is not running. */
  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  private fun runService(intent: Intent) {
    val name = intent.component!!.className
    // create runs the service's onCreate only once; later starts reuse the stored controller.
    val controller = services[name] ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
    services[name] = controller
    controller.withIntent(intent).startCommand(0, services.size)
    println("  android: ran ${intent.component!!.shortClassName} ${intent.action ?: ""}")
  }

  companion object {
    /** What `requireNativeModule("VpnCore")` gives the JavaScript app. */
    fun vpnCore(): ModuleHolder =
      ((RuntimeEnvironment.getApplication() as ReactApplication).reactHost as ExpoReactHost).requireNativeModule("VpnCore")
  }
}
