/*
 * Test helpers for HTTP. localServer runs a plain loopback server, and FakeWeb serves fixed HTTPS
 * hosts behind a CONNECT proxy on loopback. FakeWeb is built in this order: a certificate naming
 * every host, an HTTPS server using that certificate, and a proxy socket. Its init then writes a
 * PKCS12 trust store holding the certificate, points the JVM trust-store properties at it, starts
 * the accept loop and sets HttpClient's application proxy. close undoes each step. The trust
 * properties and the application proxy are process-wide state.
 */
package com.alsalin.core

import com.alsalin.core.net.HttpClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

private val LOOPBACK = InetAddress.getByName("127.0.0.1")

fun localServer(handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0).apply {
        // The finally closes the exchange even when the handler throws, so the client sees the
        // response end instead of waiting on it.
        createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        start()
    }

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}"

class Reply(val status: Int = 200, val body: String = "", val headers: Map<String, String> = emptyMap())

/**
 * Fixed HTTPS [hosts] on 127.0.0.1: a CONNECT proxy, set as HttpClient's application proxy, tunnels to an
 * HttpsServer whose certificate the JVM trusts while open. [route]: host, path?query → reply (null: 404).
 * [seen] logs "METHOD host/path?query"; plain-HTTP proxy requests are logged and answered "proxied".
 */
class FakeWeb(hosts: List<String>, private val route: (String, String) -> Reply?) : Closeable {
    val seen = CopyOnWriteArrayList<String>()
    private val pool = Executors.newCachedThreadPool()
    /**
     * Every host is added as a subject alternative name on one certificate, so a single HTTPS
     * server can answer for all of them.
     */
    private val cert = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
    /**
     * Captured before init overwrites these properties. A null value means the property was unset,
     * and close clears it again instead of setting it.
     */
    private val saved = TRUST.associateWith { System.getProperty(it) }
    private val https = HttpsServer.create(InetSocketAddress(LOOPBACK, 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
        executor = pool
        createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            seen += "${ex.requestMethod} $host${ex.requestURI}"
            val r = route(host, ex.requestURI.toString()) ?: Reply(404)
            r.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val body = if (ex.requestMethod == "HEAD") ByteArray(0) else r.body.toByteArray()
            // A length of -1 tells HttpServer there is no body, which covers HEAD requests and
            // empty replies. Any other reply sends a fixed length.
            ex.sendResponseHeaders(r.status, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val proxySocket = ServerSocket(0, 50, LOOPBACK)
    val proxy = Proxy(Proxy.Type.HTTP, proxySocket.localSocketAddress)

    init {
        val store = File.createTempFile("fakeweb", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("fakeweb", cert.certificate)
            store.outputStream().use { store(it, "fakeweb".toCharArray()) }
        }
        TRUST.zip(listOf(store.path, "PKCS12", "fakeweb")).forEach { (k, v) -> System.setProperty(k, v) }
        thread(isDaemon = true) {
            // Once close shuts the socket, accept throws; runCatching turns that into null, which
            // breaks the loop. Each accepted connection is tunnelled on its own daemon thread.
            while (true) proxySocket.runCatching { accept() }.getOrNull()?.let { thread(isDaemon = true) { tunnel(it) } } ?: break
        }
        HttpClient.setApplicationProxy(proxy)
    }

    private fun tunnel(client: Socket): Unit = client.use {
        val input = client.getInputStream()
        val out = client.getOutputStream()
        val head = StringBuilder()
        // Reads one byte at a time until the blank line that ends the request head. It returns,
        // closing the client, if the stream ends first.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        if (!head.startsWith("CONNECT")) {
            seen += head.lineSequence().first()
            return out.write("HTTP/1.1 200 OK\r\nContent-Length: 7\r\nConnection: close\r\n\r\nproxied".toByteArray())
        }
        Socket(LOOPBACK, https.address.port).use { upstream ->
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // Server-to-client bytes are copied on a separate thread while this thread copies
            // client-to-server. When the client side ends, both sockets are closed, which ends the
            // other copy; copy errors are ignored.
            thread(isDaemon = true) { runCatching { upstream.getInputStream().copyTo(out) } }
            runCatching { input.copyTo(upstream.getOutputStream()) }
        }
    }

    override fun close() {
        // The proxy and trust properties are reset first, so clients stop using this server before
        // its sockets close.
        HttpClient.setApplicationProxy(null)
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        proxySocket.close()
        https.stop(0)
        pool.shutdownNow()
    }

    private companion object {
        val TRUST = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword")
    }
}
