/*
 * Checks the gateway connect codec. The request is one newline-terminated JSON object with v 1,
 * trimmed fields, and quotes, backslashes and control characters escaped. A blank session, token
 * or host is rejected, and so is a port outside 1 to 65535. Reply lines are either OK or ERR.
 */
package ru.dalsanor.android.gateway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class GatewayConnectCodecTest {
    @Test
    fun theConnectRequestIsOneEscapedJsonLineAndTheReplyOkOrErr() {
        assertEquals(
            "{\"v\":1,\"sessionId\":\"s\\\"1\",\"token\":\"t\\\\k\\n\\r\\t1\",\"host\":\"example.com\",\"port\":443}\n",
            String(GatewayConnectCodec.encodeConnectRequest(" s\"1 ", "t\\k\n\r\t1", "example.com ", 443), Charsets.UTF_8),
        )
        // Each row breaks exactly one rule: blank session, empty token, blank host, port 0 or port
        // 65536.
        for ((sessionId, token, host, port) in listOf(
            listOf(" ", "t", "h", 1), listOf("s", "", "h", 1), listOf("s", "t", " ", 1), listOf("s", "t", "h", 0), listOf("s", "t", "h", 65536),
        )) {
            assertThrows(IllegalArgumentException::class.java) {
                GatewayConnectCodec.encodeConnectRequest(sessionId as String, token as String, host as String, port as Int)
            }
        }
        // Whitespace around the line, a trailing CR included, is ignored, but "OKAY" is not OK.
        assertTrue(GatewayConnectCodec.isOkLine(" OK\r"))
        assertFalse(GatewayConnectCodec.isOkLine("OKAY"))
        assertTrue(GatewayConnectCodec.isErrLine("ERR unauthorized"))
        assertFalse(GatewayConnectCodec.isErrLine("OK"))
    }
}
