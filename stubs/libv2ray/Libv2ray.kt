/** Stands in for the Xray core (libv2ray.aar): a plain local HTTP proxy on the config's inbound port that forwards to the stub proxy, or straight to the target when none runs. */
package libv2ray

import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import stubs.StubProxy

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, message: String?): Long
}

object Libv2ray {
    @JvmStatic fun initCoreEnv(assetPath: String?, xudpBaseKey: String?) = Unit
    @JvmStatic fun newCoreController(callback: CoreCallbackHandler) = CoreController(callback)
}

class CoreController(private val callback: CoreCallbackHandler) {
    @Volatile private var server: ServerSocket? = null
    @Volatile private var acceptor: Thread? = null
    @Volatile private var outbound: InetSocketAddress? = null
    private val open = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()
    val isRunning get() = server?.isClosed == false

    /** Listens on the first HTTP inbound of [config]; the first outbound server must answer for traffic to pass. [tunFd] is unused. */
    fun startLoop(config: String, tunFd: Int) {
        check(server == null) { "Xray is already running" }
        val root = Json.parseToJsonElement(config) as JsonObject
        val inbounds = (root["inbounds"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val inbound = inbounds.firstOrNull { text(it["protocol"]) == "http" } ?: inbounds.firstOrNull()
        val port = text(inbound?.get("port"))?.toIntOrNull() ?: throw Exception("config has no inbound port")
        outbound = root["outbounds"]?.let(::address)
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName(text(inbound?.get("listen")) ?: "127.0.0.1"), port)) }
        server = socket
        acceptor = thread(isDaemon = true) {
            while (true) socket.runCatching { accept() }.getOrNull()?.let { c -> open += c; thread(isDaemon = true) { runCatching { forward(c) }; open -= c } } ?: break
        }
        callback.startup()
    }

    /** Closes the listener and every connection, as the core's shutdown does. */
    fun stopLoop() {
        open.forEach { runCatching { it.close() } }
        server?.close()
        // The port is free only once the accepting thread has left accept().
        acceptor?.join(2000)
        server = null
        callback.shutdown()
    }

    private fun text(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull

    /** The first object with an address and a port (vnext or servers). */
    private fun address(e: JsonElement): InetSocketAddress? = when (e) {
        is JsonObject -> text(e["address"])?.let { a -> text(e["port"])?.toIntOrNull()?.let { InetSocketAddress.createUnresolved(a, it) } } ?: e.values.firstNotNullOfOrNull(::address)
        is JsonArray -> e.firstNotNullOfOrNull(::address)
        else -> null
    }

    private fun forward(client: Socket) = client.use {
        outbound?.let { o -> Socket().use { it.connect(InetSocketAddress(o.hostString, o.port), 3000) } }
        val input = client.getInputStream().buffered()
        if (StubProxy.port != 0) return pipe(input, client, Socket("127.0.0.1", StubProxy.port))
        // No stub proxy: act as a plain proxy to the target itself.
        val head = generateSequence { input.read().takeIf { it >= 0 } }.runningFold("") { s, c -> s + c.toChar() }.first { it.endsWith("\r\n\r\n") || it.length > 65536 }
        val target = head.substringAfter(' ').substringBefore(' ')
        if (head.startsWith("CONNECT")) {
            val upstream = Socket(target.substringBefore(':'), target.substringAfter(':').toInt())
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            pipe(input, client, upstream)
        } else {
            val uri = URI(target)
            val upstream = Socket(uri.host, if (uri.port > 0) uri.port else 80)
            upstream.getOutputStream().write(head.toByteArray(Charsets.ISO_8859_1))
            pipe(input, client, upstream)
        }
    }

    private fun pipe(input: InputStream, client: Socket, upstream: Socket) = upstream.use {
        val back = thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(client.getOutputStream()); client.shutdownOutput() } }
        runCatching { input.copyTo(upstream.getOutputStream()); upstream.shutdownOutput() }
        back.join()
    }
}
