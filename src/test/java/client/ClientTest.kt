/*
 * Robolectric tests of client.Client against the core library. The first test checks that
 * lower-case and capitalized spellings of a call read and write the same core state, and that the
 * installed Logger receives core lines. The second test checks that Long arguments are cut to
 * their low 32 bits and Int results widened.
 */
package client

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// client.* is reached from Robolectric tests only: the core library binds to the first class
// loader that loads Mobile.
@RunWith(RobolectricTestRunner::class)
class ClientTest {
  @Test
  fun bothSpellingsReachTheSameCoreAndTheLoggerReceivesItsLines() {
    val lines = mutableListOf<String>()
    Client.initLogger(Logger { lines += it })
    Client.SetDebug(true)
    Client.Startup("device-9")
    assertEquals("", Client.setTagAndMode("node-3", "rule"))
    assertEquals("", Client.SetAllowIPv6(true))
    val tagAndMode = JSONObject(Client.GetTagAndMode())
    assertEquals("node-3", tagAndMode.getString("select"))
    assertEquals("rule", tagAndMode.getString("mode"))
    assertTrue(JSONObject(Client.getTagAndMode()).getBoolean("allowIPv6"))
    Client.setAccessToken("tok")
    assertEquals("Bearer tok", JSONObject(Client.GetRequestHeaders()).getString("Authorization"))
    assertTrue(lines.toString(), "core: startup (device-9)" in lines)
    Client.setDebug(false)
  }

  @Test
  fun longAdaptersNarrowToTheLow32BitsAndIntResultsWiden() {
    Client.startup("device-9")
    Client.setSocketProtector(SocketProtector { true })
    // 4294967297 is 2^32 + 1; its low 32 bits give 1, which getTunnelFileDescriptor then returns.
    assertEquals("", Client.Connect(4294967297L))
    assertEquals(1, Client.getTunnelFileDescriptor())
    assertEquals(1L, Mobile.getTunnelFileDescriptorLong())
    // 2147483648 is 2^31; as a signed 32-bit Int it becomes -2147483648, which appears in the
    // reply.
    assertTrue(Client.connect(2147483648L).contains("-2147483648"))
    Client.disconnect()
    assertEquals(-1L, Mobile.getTunnelFileDescriptorLong())

    // 4294967346 is 2^32 + 50, so the core receives 50, shown as DumpOnGrowth: 50%.
    Mobile.enableMemDumpOnGrowth(4294967346L)
    assertTrue(Client.readMemorySummary().contains("DumpOnGrowth: 50%"))
    val port = Mobile.startHttpServerLong()
    assertTrue(port in 1..65535)
    assertEquals(port, Client.StartHttpServer().toLong())
  }
}
