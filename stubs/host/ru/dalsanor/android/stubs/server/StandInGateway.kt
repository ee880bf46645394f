// Stand-in for the VPN gateway (gateway-test.example:7444): TLS, one JSON connect line, OK or ERR, then a TCP relay.
package ru.dalsanor.android.stubs.server

import com.squareup.moshi.Moshi
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

object StandInGateway {
    const val PORT = 7444
    private const val MAX_REQUEST_LINE = 4096
    private const val HANDSHAKE_TIMEOUT_MS = 15_000
    private const val CONNECT_TIMEOUT_MS = 10_000

    private val requestAdapter = Moshi.Builder().build().adapter(Map::class.java)

    @Volatile
    private var server: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val socket = StandInTls.serverContext().serverSocketFactory
            .createServerSocket(PORT, 50, InetAddress.getLoopbackAddress()) as SSLServerSocket
        server = socket
        thread(name = "stand-in-gateway", isDaemon = true) {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() as SSLSocket }.getOrNull() ?: continue
                thread(name = "stand-in-gateway-conn", isDaemon = true) { serve(client) }
            }
        }
        log("listening on 127.0.0.1:$PORT")
    }

    private fun serve(client: SSLSocket) {
        try {
            client.soTimeout = HANDSHAKE_TIMEOUT_MS
            client.startHandshake()
            val input = client.inputStream
            val output = client.outputStream
            val line = readLine(input) ?: return client.closeQuietly()
            val request = runCatching { requestAdapter.fromJson(line) }.getOrNull()
            val version = (request?.get("v") as? Number)?.toInt()
            val sessionId = (request?.get("sessionId") as? String).orEmpty()
            val token = (request?.get("token") as? String).orEmpty()
            val host = (request?.get("host") as? String).orEmpty()
            val port = (request?.get("port") as? Number)?.toInt() ?: 0
            if (version != 1 || sessionId.isBlank() || token.isBlank() || host.isBlank() || port !in 1..65535) {
                return reject(client, output, "bad_request")
            }
            if (!StandInBackend.gatewaySessionValid(sessionId, token)) {
                log("rejected session=$sessionId")
                return reject(client, output, "unauthorized")
            }
            val upstream = Socket()
            try {
                upstream.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            } catch (e: Exception) {
                upstream.closeQuietly()
                log("connect $host:$port failed: ${e.message}")
                return reject(client, output, "connect_failed")
            }
            output.write("OK\n".toByteArray(Charsets.UTF_8))
            output.flush()
            client.soTimeout = 0
            relay(sessionId, client, input, output, upstream)
        } catch (e: Exception) {
            log("connection failed: ${e.message}")
            client.closeQuietly()
        }
    }

    private fun reject(client: SSLSocket, output: OutputStream, reason: String) {
        runCatching {
            output.write("ERR $reason\n".toByteArray(Charsets.UTF_8))
            output.flush()
        }
        client.closeQuietly()
    }

    /** Copies both ways; when either side ends, both are closed and the byte counts go to the backend. */
    private fun relay(sessionId: String, client: SSLSocket, clientIn: InputStream, clientOut: OutputStream, upstream: Socket) {
        val bytesUp = AtomicLong()
        val bytesDown = AtomicLong()
        val finished = AtomicBoolean(false)
        val done = {
            if (finished.compareAndSet(false, true)) {
                client.closeQuietly()
                upstream.closeQuietly()
            }
        }
        val down = thread(name = "stand-in-gateway-down", isDaemon = true) {
            runCatching { copy(upstream.getInputStream(), clientOut, bytesDown) }
            done()
        }
        runCatching { copy(clientIn, upstream.getOutputStream(), bytesUp) }
        done()
        down.join()
        StandInBackend.recordTraffic(sessionId, bytesUp.get(), bytesDown.get())
        log("relay ended session=$sessionId up=${bytesUp.get()} down=${bytesDown.get()}")
    }

    private fun copy(input: InputStream, output: OutputStream, counter: AtomicLong) {
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return
            output.write(buffer, 0, read)
            output.flush()
            counter.addAndGet(read.toLong())
        }
    }

    /** One line ended by LF (CR dropped); null on EOF before LF or past the limit. */
    private fun readLine(input: InputStream): String? {
        val bytes = java.io.ByteArrayOutputStream()
        while (bytes.size() < MAX_REQUEST_LINE) {
            val b = input.read()
            if (b < 0) return null
            if (b == '\n'.code) return bytes.toString(Charsets.UTF_8.name())
            if (b != '\r'.code) bytes.write(b)
        }
        return null
    }

    private fun Socket.closeQuietly() {
        runCatching { close() }
    }

    private fun log(message: String) = println("[stand-in gateway] $message")
}
