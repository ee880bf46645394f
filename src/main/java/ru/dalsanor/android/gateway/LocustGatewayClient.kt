/*
 * Opens a TLS connection to the gateway and turns it into a tunnel to one destination. connect
 * creates a plain socket and offers it to protectSocket. It then connects, layers TLS on top,
 * sends the codec's connect request and reads one reply line. Only an OK reply returns a
 * GatewayStream, whose buffered streams then carry the tunnelled bytes. On any failure the TLS and
 * raw sockets are closed and the exception is rethrown.
 */
package ru.dalsanor.android.gateway

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import ru.dalsanor.android.util.LocustLog

/** TLS-клиент к gateway: после ответа OK поток используется как TCP-туннель. */
class LocustGatewayClient(
    private val gatewayHost: String,
    private val gatewayPort: Int,
    private val tlsServerName: String,
    private val gatewaySessionId: String,
    private val gatewayToken: String,
    private val protectSocket: (Socket) -> Boolean,
    private val connectTimeoutMs: Int = 10_000,
    private val authorizeTimeoutMs: Int = 15_000
) {
    /**
     * Owns the TLS socket that input and output wrap, so closing it ends the tunnel. Errors thrown
     * by close are swallowed.
     */
    class GatewayStream(
        private val socket: SSLSocket,
        val input: InputStream,
        val output: OutputStream
    ) : Closeable {
        override fun close() {
            runCatching { socket.close() }
        }
    }

    fun connect(destinationHost: String, destinationPort: Int): GatewayStream {
        require(destinationHost.isNotBlank())
        require(destinationPort in 1..65535)

        val rawSocket = Socket()
        try {
            rawSocket.tcpNoDelay = true
            // A false result is only logged, and the connection still goes ahead.
            if (!protectSocket(rawSocket)) {
                LocustLog.warn("GATEWAY_PROTECT_FAIL", "host=$gatewayHost")
            }
            // Set before connect so that reads during the handshake and the reply wait at most
            // authorizeTimeoutMs. The TCP connect has its own limit, connectTimeoutMs.
            rawSocket.soTimeout = authorizeTimeoutMs
            rawSocket.connect(InetSocketAddress(gatewayHost, gatewayPort), connectTimeoutMs)

            val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
            // Layered over the connected socket with autoClose true, so closing the TLS socket
            // also closes rawSocket. tlsServerName, not gatewayHost, is the peer name given to
            // TLS, and the handshake fails unless the certificate names it.
            val sslSocket = factory.createSocket(
                rawSocket,
                tlsServerName,
                gatewayPort,
                true
            ) as SSLSocket
            try {
                sslSocket.sslParameters = sslSocket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                sslSocket.soTimeout = authorizeTimeoutMs
                sslSocket.startHandshake()

                val output = BufferedOutputStream(sslSocket.outputStream)
                val request = GatewayConnectCodec.encodeConnectRequest(
                    sessionId = gatewaySessionId,
                    token = gatewayToken,
                    host = destinationHost,
                    port = destinationPort
                )
                output.write(request)
                output.flush()

                // The same buffered input is handed to GatewayStream, so any tunnel bytes read
                // ahead along with the reply line stay available to the caller.
                val input = BufferedInputStream(sslSocket.inputStream)
                val line = readLineLimited(input, maxBytes = 256)
                    ?: throw IOException("gateway_connect_failed")
                val response = line.toString(Charsets.UTF_8).trim()
                when {
                    GatewayConnectCodec.isOkLine(response) -> {
                        // Zero means no read timeout, so an idle tunnel is not cut off after
                        // authorizeTimeoutMs.
                        sslSocket.soTimeout = 0
                        return GatewayStream(sslSocket, input, output)
                    }
                    GatewayConnectCodec.isErrLine(response) -> {
                        throw IOException("gateway_rejected")
                    }
                    else -> throw IOException("gateway_connect_failed")
                }
            } catch (e: Exception) {
                sslSocket.closeQuietly()
                throw e
            }
        } catch (e: Exception) {
            rawSocket.closeQuietly()
            throw e
        }
    }

    /**
     * Reads one byte at a time until a newline and drops every carriage return. Returns null if
     * the stream ends before any byte is read, or if maxBytes bytes are collected with no newline.
     * So with 256, a line of 256 or more bytes fails. Example: the bytes O, K, \r, \n give "OK".
     */
    private fun readLineLimited(input: InputStream, maxBytes: Int): ByteArray? {
        val buf = ArrayList<Byte>(64)
        while (buf.size < maxBytes) {
            val b = input.read()
            if (b < 0) return if (buf.isNotEmpty()) buf.toByteArray() else null
            if (b == '\n'.code) return buf.toByteArray()
            if (b != '\r'.code) buf.add(b.toByte())
        }
        return null
    }

    private fun Socket.closeQuietly() = runCatching { close() }
}
