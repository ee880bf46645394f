package ru.dalsanor.android.socks

import java.io.IOException
import java.net.Socket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import ru.dalsanor.android.gateway.LocustGatewayClient
import ru.dalsanor.android.stubs.HostTestRunner
import ru.dalsanor.android.stubs.server.StandInBackend

@RunWith(HostTestRunner::class)
class LocalSocks5ServerTest {
    /** A gateway client holding a session the backend never granted. */
    private val unknownSession = {
        LocustGatewayClient(StandInBackend.GATEWAY_HOST, StandInBackend.GATEWAY_PORT, StandInBackend.GATEWAY_HOST, "gws_unknown", "not-a-token", { true })
    }

    @Test
    fun aBadGreetingAnUnsupportedCommandOrARefusedSessionGetNoSuccessReply() {
        val greeting = byteArrayOf(5, 1, 0)
        val host = StandInBackend.PROBE_HOST.toByteArray()
        fun request(command: Int) = byteArrayOf(5, command.toByte(), 0, 3, host.size.toByte()) + host + byteArrayOf(1, 0xBB.toByte())
        LocalSocks5Server(unknownSession).use { socks ->
            socks.start()
            // SOCKS4 is not spoken: closed before any method is chosen.
            assertArrayEquals(byteArrayOf(), exchange(socks.listenPort, byteArrayOf(4, 1, 1, 0xBB.toByte(), 127, 0, 0, 1, 0)))
            // BIND is not offered; CONNECT with a session the gateway refuses ends the same way: no reply after the method.
            assertArrayEquals(byteArrayOf(5, 0), exchange(socks.listenPort, greeting + request(2)))
            assertArrayEquals(byteArrayOf(5, 0), exchange(socks.listenPort, greeting + request(1)))
        }
        val refused = assertThrows(IOException::class.java) { unknownSession().connect(StandInBackend.PROBE_HOST, 443) }
        assertEquals("gateway_rejected", refused.message)
    }

    /** Sends [bytes] and reads what the server answers until it closes the connection. */
    private fun exchange(port: Int, bytes: ByteArray): ByteArray =
        Socket("127.0.0.1", port).use { socket ->
            socket.soTimeout = 20_000
            socket.getOutputStream().apply { write(bytes); flush() }
            socket.getInputStream().readBytes()
        }
}
