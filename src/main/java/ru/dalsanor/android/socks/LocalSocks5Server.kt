/*
 * Runs a local SOCKS5 listener that hands each accepted client to a relay thread, which answers
 * the greeting, parses a CONNECT request and opens a stream to that target through a fresh gateway
 * client from the factory. After a success reply, two daemon threads copy bytes in each direction
 * until either side ends. `running` ties the parts together: `start` sets it once, the accept loop
 * runs while it is set, and `close` clears it and closes the listening socket. `start` must come
 * before `listenPort` is useful, and `close` undoes it.
 */
package ru.dalsanor.android.socks

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import ru.dalsanor.android.gateway.LocustGatewayClient
import ru.dalsanor.android.util.LocustLog

/**
 * Minimal local SOCKS5 server (CONNECT only) that relays connections through the Locust gateway.
 */
class LocalSocks5Server(
    private val gatewayFactory: () -> LocustGatewayClient,
) : Closeable {
    /**
     * Volatile so other threads see the port chosen in `start`; it is 0 before start and after
     * close.
     */
    @Volatile
    var listenPort: Int = 0
        private set

    /**
     * Guards the lifecycle: only one `start` can succeed, and only the first `close` after it does
     * any work.
     */
    private val running = AtomicBoolean(false)
    private var serverSocket: ServerSocket? = null
    private var acceptExecutor: ExecutorService? = null
    private var relayExecutor: ExecutorService? = null

    @Throws(IOException::class)
    fun start() {
        if (!running.compareAndSet(false, true)) {
            error("SOCKS already started")
        }
        LocustLog.stage("LOCAL_SOCKS_START")
        // Port 0 lets the system pick a free port, which the next lines read back into
        // `listenPort`; backlog is 50.
        val ss = ServerSocket(0, 50, InetAddress.getByName(""))
        serverSocket = ss
        listenPort = ss.localPort
        acceptExecutor =
            Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "locust-socks-accept").apply { isDaemon = true }
            }
        relayExecutor =
            Executors.newCachedThreadPool { runnable ->
                Thread(runnable, "locust-socks-relay").apply { isDaemon = true }
            }
        // One thread accepts; each client then gets its own thread from the cached pool.
        acceptExecutor?.execute { acceptLoop(ss) }
        LocustLog.stage("LOCAL_SOCKS_READY", "port=$listenPort")
    }

    /**
     * Accept errors are ignored while running; after `close` closes the socket, `accept` throws
     * and the cleared flag ends the loop.
     */
    private fun acceptLoop(ss: ServerSocket) {
        while (running.get()) {
            try {
                val client = ss.accept()
                relayExecutor?.execute { handleClient(client) }
            } catch (_: Exception) {
                if (!running.get()) {
                    break
                }
            }
        }
    }

    /**
     * The success reply is sent only after the gateway stream opens, so any failure before then
     * closes the client without a SOCKS error reply.
     */
    private fun handleClient(client: Socket) {
        try {
            client.tcpNoDelay = true
            val input = BufferedInputStream(client.getInputStream())
            val output = BufferedOutputStream(client.getOutputStream())
            handshake(input, output)
            val connect = readConnectRequest(input)
            val gateway = gatewayFactory()
            val upstream = gateway.connect(connect.host, connect.port)
            output.write(byteArrayOf(0x05, 0x00, 0x00, 0x01, 0, 0, 0, 0, 0, 0))
            output.flush()
            // Blocks this relay thread until both copy directions have finished.
            pipe(input, upstream.output, upstream.input, output, client, upstream)
        } catch (ex: Exception) {
            LocustLog.warn("SOCKS_CLIENT_FAIL", ex::class.java.simpleName)
            runCatching { client.close() }
        }
    }

    private fun handshake(input: InputStream, output: OutputStream) {
        val version = input.read()
        val methodCount = input.read()
        // A read of -1 at end of stream fails these checks, so a closed client is rejected here.
        if (version != 0x05 || methodCount < 0) {
            throw IOException("socks_handshake")
        }
        // Offered auth methods are skipped; "no authentication" is always selected
        repeat(methodCount) {
            input.read()
        }
        output.write(byteArrayOf(0x05, 0x00))
        output.flush()
    }

    /**
     * All four header bytes are read before any check, so the stream is positioned at the address
     * whatever the outcome.
     */
    private fun readConnectRequest(input: InputStream): Target {
        val ver = input.read()
        val cmd = input.read()
        // reserved byte
        input.read()
        val atyp = input.read()
        if (ver != 0x05) {
            throw IOException("socks_version")
        }
        if (cmd != 0x01) {
            throw IOException("socks_cmd_unsupported")
        }
        val addr =
            when (atyp) {
                0x01 -> {
                    val ip = ByteArray(4)
                    readFully(input, ip)
                    InetAddress.getByAddress(ip).hostAddress
                }
                0x03 -> {
                    // One length byte, so names are 1 to 255 bytes; 0 or end of stream (-1) is
                    // rejected.
                    val len = input.read()
                    if (len <= 0) {
                        throw IOException("socks_domain")
                    }
                    val domain = ByteArray(len)
                    readFully(input, domain)
                    // The name is passed on unresolved, leaving resolution to the gateway.
                    String(domain, Charsets.UTF_8)
                }
                0x04 -> {
                    val ip = ByteArray(16)
                    readFully(input, ip)
                    InetAddress.getByAddress(ip).hostAddress
                }
                else -> throw IOException("socks_atyp")
            }
        val portBytes = ByteArray(2)
        readFully(input, portBytes)
        // Big-endian unsigned: 01 BB gives 443; C3 50 reads as short -15536, and masking with
        // 0xffff restores 50000.
        val port = ByteBuffer.wrap(portBytes).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff
        return Target(addr, port)
    }

    /**
     * Whichever direction ends first closes both sockets, which makes the other side's blocked
     * read fail so its thread ends too.
     */
    private fun pipe(
        clientIn: InputStream,
        gatewayOut: OutputStream,
        gatewayIn: InputStream,
        clientOut: OutputStream,
        client: Socket,
        gateway: Closeable,
    ) {
        val upThread =
            Thread({
                try {
                    copy(clientIn, gatewayOut)
                } catch (_: Exception) {
                    // relay ends; both sides are closed below
                } finally {
                    runCatching { gateway.close() }
                    runCatching { client.close() }
                }
            }, "locust-socks-up").apply { isDaemon = true }
        val downThread =
            Thread({
                try {
                    copy(gatewayIn, clientOut)
                } catch (_: Exception) {
                    // relay ends; both sides are closed below
                } finally {
                    runCatching { gateway.close() }
                    runCatching { client.close() }
                }
            }, "locust-socks-down").apply { isDaemon = true }
        upThread.start()
        downThread.start()
        upThread.join()
        downThread.join()
    }

    private fun copy(from: InputStream, to: OutputStream) {
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = from.read(buf)
            if (n < 0) {
                break
            }
            to.write(buf, 0, n)
            // Flushing each chunk keeps small interactive writes from waiting in the buffer.
            to.flush()
        }
    }

    /**
     * Loops because `read` may return fewer bytes than asked; end of stream before the buffer is
     * full throws.
     */
    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                throw IOException("socks_eof")
            }
            offset += read
        }
    }

    /**
     * Closing the server socket is what releases the thread blocked in `accept`.
     */
    override fun close() {
        if (!running.compareAndSet(true, false)) {
            return
        }
        LocustLog.stage("LOCAL_SOCKS_STOP")
        runCatching { serverSocket?.close() }
        serverSocket = null
        acceptExecutor?.shutdownNow()
        relayExecutor?.shutdownNow()
        acceptExecutor = null
        relayExecutor = null
        listenPort = 0
    }

    /**
     * Destination taken from the CONNECT request: host as text, port from 0 to 65535.
     */
    private data class Target(
        val host: String,
        val port: Int,
    )
}
