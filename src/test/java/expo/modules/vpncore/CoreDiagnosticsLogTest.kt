/*
 * Plain JUnit tests of CoreDiagnosticsLog, using temporary folders as the files and cache
 * directories: appending with trimming, rotation to whole lines, and reset.
 */
package expo.modules.vpncore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class CoreDiagnosticsLogTest {
  @get:Rule
  val temp = TemporaryFolder()

  @Test
  fun appendsTrimmedLinesAndRotatesPastOneMiBToWholeLines() {
    val filesDir = temp.newFolder("files")
    CoreDiagnosticsLog.prepare(filesDir)
    CoreDiagnosticsLog.append("  hello core \n", "App")
    // A blank message appends nothing, so the snapshot still holds the one trimmed line.
    CoreDiagnosticsLog.append("   ", "App")
    assertTrue(CoreDiagnosticsLog.snapshot().matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ \\[App] hello core\n")))

    val log = File(filesDir, ".config/365VPN/${CoreDiagnosticsLog.FILE_NAME}")
    // Each line is 62 bytes, so 20,000 of them make 1,240,000 bytes; the snapshot must cut this
    // down to whole lines that end with the newest.
    log.writeText((0 until 20_000).joinToString("") { "line %05d %s\n".format(it, "x".repeat(50)) })
    val kept = CoreDiagnosticsLog.snapshot()
    assertTrue(kept.length <= CoreDiagnosticsLog.MAX_FILE_BYTES)
    assertTrue(kept.startsWith("line "))
    assertTrue(kept.endsWith("line 19999 ${"x".repeat(50)}\n"))
    assertEquals(kept, log.readText())
  }

  @Test
  fun resetRemovesTheLogsAndTheExportedReport() {
    val filesDir = temp.newFolder("files")
    val cacheDir = temp.newFolder("cache")
    CoreDiagnosticsLog.prepare(filesDir)
    CoreDiagnosticsLog.append("before reset", "App")
    // The report is written directly, so only reset's deletion is checked and no export has to
    // run.
    val report = File(cacheDir, "diagnostics/365vpn-diagnostics.txt").apply { parentFile.mkdirs(); writeText("r") }
    CoreDiagnosticsLog.reset(filesDir, cacheDir)
    assertEquals("", CoreDiagnosticsLog.snapshot())
    assertFalse(report.exists())
  }
}
