/*
 * Runs the tunnel as a foreground VpnService that the core library drives. A normal start records
 * tag and mode, shows the notification, prepares the core, registers this service as its socket
 * protector and builds the tunnel from the core's JSON network settings. An ACTION_WAKE start only
 * passes a wake to the core. Status and the running instance live in companion fields, so stopVpn
 * and applyAllowIPv6 act on whichever service is running. shutdown is the one path that
 * disconnects the core, closes the descriptor and stops the service.
 */
package expo.modules.vpncore

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.net.VpnService
import client.Mobile
import client.SocketProtector
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress

/**
 * The app's VPN service: holds the tunnel that the core serves, and reports each status change to
 * the module (status listener and the VPN_STATUS_CHANGED broadcast).
 */
class LocalVpnService : VpnService(), SocketProtector {

  companion object {
    const val ACTION_STATUS = "expo.modules.vpncore.VPN_STATUS_CHANGED"
    const val ACTION_WAKE = "expo.modules.vpncore.WAKE"
    private const val CHANNEL_ID = "vpn"
    private const val NOTIFICATION_ID = 1

    @Volatile var currentStatus = "disconnected"
    /**
     * tag and mode outlive each start: a start intent lacking the extra keeps the old value, and
     * every broadcast carries both.
     */
    @Volatile var tag = ""
    @Volatile var mode = ""
    /**
     * Invoked directly from report, before the broadcast is sent; null means nobody is listening.
     */
    @Volatile var statusListener: ((String) -> Unit)? = null
    /**
     * onDestroy clears this only while it still points at the destroyed service, so an older
     * instance cannot wipe a newer one.
     */
    @Volatile var instance: LocalVpnService? = null
      private set

    /** Whether a tunnel is up or coming up. */
    fun isActive(context: Context): Boolean =
      instance != null && (currentStatus == "connecting" || currentStatus == "connected")

    /** Stops the running tunnel and service; with none running, only asks Android to stop it. */
    fun stopVpn(context: Context?) {
      val service = instance
      if (service != null) {
        service.shutdown("")
      } else {
        context?.stopService(Intent(context, LocalVpnService::class.java))
      }
    }

    /** Rebuilds a running tunnel with or without IPv6; with no tunnel up, does nothing. */
    fun applyAllowIPv6(context: Context?, allow: Boolean) {
      // tunnel is null before the first build and after shutdown, so a stopped service is never
      // rebuilt.
      instance?.takeIf { it.tunnel != null }?.startTunnel(allow)
    }
  }

  private var tunnel: ParcelFileDescriptor? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    instance = this
    // A wake start sets instance but skips the notification, core setup and status reports; the
    // core hears of it only while a tunnel exists.
    if (intent?.action == ACTION_WAKE) {
      if (tunnel != null) Mobile.onWake()
      return START_STICKY
    }
    tag = intent?.getStringExtra("tag") ?: tag
    mode = intent?.getStringExtra("mode") ?: mode
    startForeground(NOTIFICATION_ID, notification())
    report("connecting", "")
    initMobileCore(this)
    // Set before startTunnel calls Mobile.connect, so the protector is in place when the core
    // starts using the tunnel.
    Mobile.setSocketProtector(this)
    startTunnel(AllowIPv6Function()(arrayOf()) as Boolean)
    return START_STICKY
  }

  override fun onRevoke() = shutdown("")

  override fun onDestroy() {
    if (instance == this) instance = null
    super.onDestroy()
  }

  /** Builds the tunnel and hands its descriptor to the core, replacing the tunnel before it. */
  private fun startTunnel(allowIPv6: Boolean) {
    // establish gives null when the app lacks VPN consent; the service then shuts down with this
    // text as the error.
    val established = buildTunnel(allowIPv6) ?: return shutdown("VPN tunnel could not be established")
    // The old descriptor is closed only after the new one is established, so on a rebuild the core
    // gets a different fd number.
    tunnel?.close()
    tunnel = established
    val reply = Mobile.connect(established.fd)
    // An empty reply means connected; any other text becomes the error, for example core is not
    // running when the core was stopped.
    if (reply.isEmpty()) report("connected", "") else shutdown(reply)
  }

  private fun buildTunnel(allowIPv6: Boolean): ParcelFileDescriptor? {
    val settings = JSONObject(Mobile.getTunnelNetworkSettings())
    val builder = Builder().setSession(getString(R.string.app_name)).setMtu(settings.optInt("mtu", 1500))
    // Each entry is an address with an optional prefix length, such as 10.0.0.2/24.
    fun each(key: String, add: (InetAddress, Int) -> Unit) {
      val list = settings.optJSONArray(key) ?: JSONArray()
      for (i in 0 until list.length()) {
        val parts = list.getString(i).split("/")
        val address = InetAddress.getByName(parts[0])
        if (address is Inet6Address && !allowIPv6) continue
        add(address, parts.getOrNull(1)?.toInt() ?: if (address is Inet6Address) 128 else 32)
      }
    }
    each("addresses") { address, prefix -> builder.addAddress(address, prefix) }
    each("routes") { address, prefix -> builder.addRoute(address, prefix) }
    each("dns") { address, _ -> builder.addDnsServer(address) }
    val skipFile = File(filesDir, "skip_packages.txt")
    if (skipFile.exists()) {
      // Example: com.example.skip, a comma and a newline, then com.example.absent, splits into the
      // two names and an empty piece, which is dropped.
      skipFile.readText().split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
        try {
          builder.addDisallowedApplication(it)
        } catch (_: PackageManager.NameNotFoundException) {
          // Not installed: nothing to leave out.
        }
      }
    }
    return builder.establish()
  }

  private fun shutdown(error: String) {
    // This also runs when no tunnel exists, as from stopVpn or onRevoke; disconnected is reported
    // only after stopSelf.
    Mobile.disconnect()
    tunnel?.close()
    tunnel = null
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    report("disconnected", error)
  }

  /**
   * currentStatus is updated before the listener and broadcast run, so anything they trigger reads
   * the new status; setPackage keeps the broadcast inside this app.
   */
  private fun report(status: String, error: String) {
    currentStatus = status
    statusListener?.invoke(status)
    sendBroadcast(
      Intent(ACTION_STATUS).setPackage(packageName)
        .putExtra("status", status)
        .putExtra("tag", tag)
        .putExtra("mode", mode)
        .putExtra("error", error)
    )
  }

  private fun notification(): Notification {
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager::class.java)?.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
      )
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    return builder.setSmallIcon(R.drawable.ic_menu).setContentTitle(getString(R.string.app_name)).setOngoing(true).build()
  }
}
