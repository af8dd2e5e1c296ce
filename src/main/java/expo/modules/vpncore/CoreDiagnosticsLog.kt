/*
 * Keeps a single diagnostics log file under the app files directory, appending timestamped lines
 * tagged with their source and trimming the file back to about its newest megabyte. prepare, or
 * reset which calls it, sets the target file; until then append writes nothing and snapshot
 * returns an empty string. The public methods are synchronized on the object, so appends, trims
 * and reads never interleave.
 */
package expo.modules.vpncore

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object CoreDiagnosticsLog {
  const val FILE_NAME = "core-runtime.log"
  const val MAX_FILE_BYTES = 1024 * 1024

  private const val MAX_BYTES = MAX_FILE_BYTES.toLong()
  private const val KEEP_BYTES = 1024 * 1024
  @Volatile
  private var logFile: File? = null

  @Synchronized
  fun prepare(filesDir: File) {
    val configDir = File(filesDir, ".config/365VPN")
    if (!configDir.exists()) {
      configDir.mkdirs()
    }

    logFile = File(configDir, FILE_NAME)
  }

  @Synchronized
  fun reset(filesDir: File, cacheDir: File? = null) {
    prepare(filesDir)
    logFile?.delete()

    // Also remove the core log and the cached diagnostics file.
    File(filesDir, ".config/365VPN/core.log").delete()
    if (cacheDir != null) {
      File(cacheDir, "diagnostics/365vpn-diagnostics.txt").delete()
    }
  }

  @Synchronized
  fun append(msg: String, source: String) {
    val text = msg.trim()
    if (text.isEmpty()) return
    val targetFile = logFile ?: return
    targetFile.parentFile?.mkdirs()
    targetFile.appendText("${isoNow()} [$source] $text\n")
    rotateIfNeeded(targetFile)
  }

  @Synchronized
  fun snapshot(): String {
    val targetFile = logFile ?: return ""
    rotateIfNeeded(targetFile)
    if (!targetFile.exists() || targetFile.length() == 0L) return ""
    return targetFile.readText()
  }

  private fun rotateIfNeeded(targetFile: File) {
    if (!targetFile.exists() || targetFile.length() <= MAX_BYTES) return
    val text = targetFile.readText()
    // Keeps the last KEEP_BYTES characters, then advances past the next newline so no partial line
    // remains; for 1,100,000 characters the cut starts at 51,424 and moves to just after the
    // following line break.
    val cutIndex = (text.length - KEEP_BYTES).coerceAtLeast(0)
    val adjustedCut = if (cutIndex > 0) {
      val newlineIndex = text.indexOf('\n', startIndex = cutIndex)
      if (newlineIndex >= 0) newlineIndex + 1 else cutIndex
    } else {
      cutIndex
    }
    targetFile.writeText(text.substring(adjustedCut))
  }

  private fun isoNow(): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    formatter.timeZone = TimeZone.getTimeZone("UTC")
    return formatter.format(Date())
  }
}
