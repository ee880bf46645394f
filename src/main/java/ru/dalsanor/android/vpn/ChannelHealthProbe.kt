package ru.dalsanor.android.vpn

import ru.dalsanor.android.util.LocustLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Активная probe рабочего канала через локальный SOCKS5 (127.0.0.1:socksPort).
 */
object ChannelHealthProbe {
    const val DEFAULT_PROBE_HOST = "connectivitycheck.gstatic.com"
    const val DEFAULT_PROBE_PATH = "/generate_204"
    const val DEFAULT_PROBE_PORT = 443

    fun probeThroughLocalSocks(
        socksPort: Int,
        probeHost: String = DEFAULT_PROBE_HOST,
        probePort: Int = DEFAULT_PROBE_PORT,
        attempts: Int = 2,
    ) {
        LocustLog.stage("HEALTH_PROBE_BEGIN", "host=$probeHost port=$probePort viaSocks=$socksPort")
        var lastError: Exception? = null
        // A zero or negative attempts value still gives one try. Each failure sleeps 250 ms,
        // including after the last attempt.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            try {
                probeOnce(socksPort, probeHost, probePort)
                LocustLog.stage("HEALTH_PROBE_PASS", "attempt=${attempt + 1}")
                return
            } catch (e: Exception) {
                lastError = e
                LocustLog.warn("HEALTH_PROBE_FAIL", "attempt=${attempt + 1}; ${e.javaClass.simpleName}")
                Thread.sleep(250)
            }
        }
        // Rethrows the exception from the final failed attempt to the caller.
        throw lastError ?: IllegalStateException("health probe failed")
    }

    private fun probeOnce(socksPort: Int, probeHost: String, probePort: Int) {
        Socket().use { socket ->
            socket.tcpNoDelay = true
            // The 10 s read timeout covers the SOCKS replies, and reaching the local proxy may
            // take at most 5 s.
            socket.soTimeout = 10_000
            socket.connect(InetSocketAddress("127.0.0.1", socksPort), 5_000)
            val input = BufferedInputStream(socket.getInputStream())
            val output = BufferedOutputStream(socket.getOutputStream())

            // SOCKS5 greeting offering one method, no authentication; the proxy must answer with
            // version 5 and method 0.
            output.write(byteArrayOf(0x05, 0x01, 0x00))
            output.flush()
            val greeting = ByteArray(2)
            readFully(input, greeting)
            if (greeting[0] != 0x05.toByte() || greeting[1] != 0x00.toByte()) {
                throw IllegalStateException("socks_handshake_failed")
            }

            val hostBytes = probeHost.toByteArray(Charsets.UTF_8)
            // Layout is version, CONNECT command, reserved byte, address type 3 (domain), length
            // byte, host bytes and a two-byte port, hence 7 bytes beyond the host.
            val connectReq = ByteArray(7 + hostBytes.size)
            connectReq[0] = 0x05
            connectReq[1] = 0x01
            connectReq[2] = 0x00
            connectReq[3] = 0x03
            connectReq[4] = hostBytes.size.toByte()
            System.arraycopy(hostBytes, 0, connectReq, 5, hostBytes.size)
            // The port is big-endian, so 443 becomes 0x01 then 0xBB.
            connectReq[connectReq.size - 2] = ((probePort ushr 8) and 0xff).toByte()
            connectReq[connectReq.size - 1] = (probePort and 0xff).toByte()
            output.write(connectReq)
            output.flush()

            // Only version, status, reserved and address type are read first; the status must be
            // 0, and the version byte is not checked.
            val reply = ByteArray(4)
            readFully(input, reply)
            if (reply[1] != 0x00.toByte()) {
                throw IllegalStateException("socks_connect_failed")
            }
            val atype = reply[3].toInt() and 0xff
            // The bound address is drained so that TLS starts at the right byte: IPv4 takes 4+2
            // bytes, IPv6 16+2, and a domain takes its length byte plus 2.
            when (atype) {
                0x01 -> readFully(input, ByteArray(6))
                0x03 -> {
                    val len = input.read()
                    readFully(input, ByteArray(len + 2))
                }
                0x04 -> readFully(input, ByteArray(18))
                else -> throw IllegalStateException("socks_atyp")
            }

            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // TLS is layered on the tunnelled socket with probeHost as the peer name; autoClose
            // true makes closing tls close the socket as well.
            val tls = factory.createSocket(socket, probeHost, probePort, true) as SSLSocket
            tls.soTimeout = 8_000
            tls.startHandshake()
            val tlsOut = tls.getOutputStream()
            val tlsIn = tls.getInputStream()
            // The path is always DEFAULT_PROBE_PATH, whatever host is probed.
            val request = "GET $DEFAULT_PROBE_PATH HTTP/1.1\r\nHost: $probeHost\r\nConnection: close\r\n\r\n"
            tlsOut.write(request.toByteArray(Charsets.US_ASCII))
            tlsOut.flush()
            val response = ByteArray(128)
            // A single read of at most 128 bytes is taken as the response head, and 200 or 204
            // appearing anywhere in it passes.
            val read = tlsIn.read(response)
            if (read <= 0) {
                throw IllegalStateException("probe_empty_response")
            }
            val head = String(response, 0, read, Charsets.US_ASCII)
            if (!head.contains("204") && !head.contains("200")) {
                throw IllegalStateException("probe_unexpected_status")
            }
            // Close errors are ignored; the surrounding use block still closes the plain socket on
            // every path.
            runCatching { tls.close() }
        }
    }

    /**
     * Loops because one read may return fewer bytes than asked. End of stream before the buffer
     * fills throws probe_eof, which the retry loop handles like any other failure.
     */
    private fun readFully(input: BufferedInputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val n = input.read(buffer, offset, buffer.size - offset)
            if (n < 0) {
                throw IllegalStateException("probe_eof")
            }
            offset += n
        }
    }
}
