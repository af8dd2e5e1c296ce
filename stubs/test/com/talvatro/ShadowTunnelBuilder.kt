// Stand-in for the VPN tunnel device, which a JVM does not have: a Robolectric shadow of
// VpnService.Builder whose establish() hands back a real descriptor (a file, where a phone gives
// the tun device) and records what the builder was given, and one for the system call behind
// VpnService.protect. Both are installed by robolectric.properties.
package com.talvatro

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
  @RealObject
  private lateinit var builder: VpnService.Builder

  companion object {
    /** The configuration of the last tunnel established. */
    @JvmStatic
    var lastConfig: VpnConfig? = null
  }

  @Implementation
  fun establish(): ParcelFileDescriptor {
    val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
    config.addresses = ReflectionHelpers.getField(builder, "mAddresses")
    config.routes = ReflectionHelpers.getField(builder, "mRoutes")
    lastConfig = config
    val device = File.createTempFile("tun", null, RuntimeEnvironment.getApplication().cacheDir)
    return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
  }

  /** The system checks an app that is left in or out of the tunnel against the installed ones. */
  @Implementation
  fun verifyApp(packageName: String) {
    RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
  }
}

/** Protecting a socket from the VPN succeeds for a descriptor this process has open. */
@Implements(className = "com.android.internal.net.NetworkUtilsInternal")
class ShadowProtectFromVpn {
  companion object {
    @JvmStatic
    @Implementation
    fun protectFromVpn(fd: Int): Boolean = File("/proc/self/fd/$fd").exists()
  }
}
