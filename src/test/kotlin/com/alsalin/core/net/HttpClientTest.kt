/*
 * Exercises HttpClient against local servers: retry counts, the shared application proxy, and
 * cookies kept per host. [hits] counts every request the retry server receives, and it also
 * decides when that server stops failing. hitsFor resets it, so each measured call starts with a
 * fresh run of failures.
 */
package com.alsalin.core.net

import com.alsalin.core.FakeWeb
import com.alsalin.core.localServer
import com.alsalin.core.url
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HttpClientTest {
    private val hits = AtomicInteger()

    /** Answers 500 to the first [failures] requests, then 200 "ok"; /missing is always 404. */
    private fun server(failures: Int) = localServer { ex ->
        val n = hits.incrementAndGet()
        // The path is checked before the failure count, so /missing answers 404 on every attempt,
        // though each attempt still counts as a hit.
        val code = if (ex.requestURI.path == "/missing") 404 else if (n <= failures) 500 else 200
        ex.sendResponseHeaders(code, if (code == 200) 2 else -1)
        if (code == 200) ex.responseBody.write("ok".toByteArray())
    }

    private fun hitsFor(block: () -> Unit): Int { hits.set(0); block(); return hits.get() }

    @Test
    fun retriesFailuresUpToTheAttemptCountAndNeverThrows() {
        val server = server(failures = 2)
        try {
            // With two failures and three retries the server sends 500, 500, then 200, which is
            // three hits and "ok". After the reset, two retries see only the two 500s, and get
            // returns null instead of throwing.
            assertEquals(3, hitsFor { assertEquals("ok", HttpClient(retries = 3).get(server.url)?.use { it.textOrNull() }) })
            assertEquals(2, hitsFor { assertNull(HttpClient(retries = 2).get(server.url)) })
            // A client error is final only over reused connections; otherwise it is retried too.
            assertEquals(3, hitsFor { assertNull(HttpClient(retries = 3).get("${server.url}/missing")) })
            // With connection reuse enabled, the 404 ends the attempts after one request.
            assertEquals(1, hitsFor { assertNull(HttpClient(retries = 3, reuseConnections = true).get("${server.url}/missing")) })
            // Port 1 refuses the connection, and get returns null instead of throwing.
            assertNull(HttpClient(retries = 2).get("http://127.0.0.1:1/"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun applicationProxyRoutesExistingClientsAndResetsToDirect() {
        val server = server(failures = 0)
        val client = HttpClient(retries = 1)
        try {
            // FakeWeb sets the application proxy while it is being built. The client created
            // earlier still sends through it, so the proxy is read per request.
            FakeWeb(emptyList()) { _, _ -> null }.use { web ->
                assertEquals("proxied", client.get("http://music.test/a?b=1")?.use { it.textOrNull() })
                assertEquals(listOf("GET http://music.test/a?b=1 HTTP/1.1"), web.seen)
                // After the proxy is cleared, the same client reaches the server directly, and the
                // proxy log stays at its one entry.
                HttpClient.setApplicationProxy(null)
                assertEquals("ok", client.get(server.url)?.use { it.textOrNull() })
                assertEquals(1, web.seen.size)
            }
        } finally {
            HttpClient.setApplicationProxy(null)
            server.stop(0)
        }
    }

    @Test
    fun serverCookiesStayWithTheirHost() {
        val server = localServer { ex ->
            if (ex.requestURI.path == "/login") ex.responseHeaders.add("Set-Cookie", "sid=1")
            val body = "[${ex.requestHeaders.getFirst("Cookie").orEmpty()}]".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        }
        val client = HttpClient(retries = 1)
        try {
            client.get("${server.url}/login")?.close()
            assertEquals("[sid=1]", client.get(server.url)?.use { it.textOrNull() })
            assertEquals("[]", client.get("http://localhost:${server.address.port}/")?.use { it.textOrNull() })
        } finally {
            server.stop(0)
        }
    }
}
