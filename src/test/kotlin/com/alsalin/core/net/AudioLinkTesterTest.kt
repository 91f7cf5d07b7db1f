/*
 * Runs AudioLinkTester.testFast against a local server. The server sends each path's headers on
 * both HEAD and GET, sends bodies only on GET, and answers /moved with 302. /blob refuses HEAD,
 * which pushes the tester on to a GET. The tests check the inferred extension, size, download URL
 * and the method label reported for each path.
 */
package com.alsalin.core.net

import com.alsalin.core.localServer
import com.alsalin.core.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AudioLinkTesterTest {
    private val octet = "Content-Type" to "application/octet-stream"
    /** Path → headers (HEAD and GET) and a GET body, sent chunked; /blob refuses HEAD; others are 404. */
    private val routes = mapOf(
        "/a.mp3" to mapOf("Content-Length" to "12345"),
        "/stream" to mapOf("Content-Type" to "audio/flac; charset=x"),
        "/moved" to mapOf("Location" to "/b.m4a"),
        "/b.m4a" to emptyMap(),
        "/dl" to mapOf(octet, "Content-Disposition" to "attachment; filename=\"track.opus\""),
        "/blob" to mapOf(octet, "Content-Range" to "bytes 0-3/9999"),
        "/box" to mapOf(octet),
        "/page" to mapOf("Content-Type" to "text/html"),
    )
    private val bodies = mapOf("/blob" to "fLaC", "/box" to "\u0000\u0000\u0000\u0018ftypM4A ", "/page" to "<html></html>")
    private val server = localServer { ex ->
        val path = ex.requestURI.path
        val headers = routes[path]
        if (headers == null || ex.requestMethod == "HEAD" && path == "/blob") return@localServer ex.sendResponseHeaders(404, -1)
        headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val body = bodies[path].takeIf { ex.requestMethod == "GET" }
        // In HttpServer a length of 0 means a chunked body and -1 means none, so only GETs with a
        // listed body send one.
        ex.sendResponseHeaders(if (path == "/moved") 302 else 200, if (body == null) -1 else 0)
        body?.let { ex.responseBody.write(it.toByteArray()) }
    }
    private val tester = AudioLinkTester(timeoutSeconds = 5)

    private fun probe(path: String) = tester.testFast(server.url + path)

    @Test
    fun headAloneDecidesFromSuffixMimeOrRedirectTarget() = try {
        // The size comes from Content-Length and the extension from the ".mp3" path suffix, with
        // HEAD alone enough.
        probe("/a.mp3").run { assertTrue(ok); assertEquals("mp3", ext); assertEquals(12345L, fileSizeBytes); assertEquals("HEAD(fast)", method) }
        // The MIME type "audio/flac; charset=x" still gives "flac"; the parameter is ignored.
        probe("/stream").run { assertTrue(ok); assertEquals("flac", ext) }
        // The relative Location "/b.m4a" is resolved against the server URL and becomes
        // downloadUrl.
        probe("/moved").run { assertTrue(ok); assertEquals("m4a", ext); assertEquals(server.url + "/b.m4a", downloadUrl) }
        assertFalse(tester.testFast("ftp://host/a.mp3").ok)
    } finally {
        server.stop(0)
    }

    @Test
    fun fullProbeUsesDispositionThenSniffsBytesAndRejectsNonAudio() = try {
        // The content type is octet-stream, so the extension comes from the Content-Disposition
        // filename "track.opus".
        probe("/dl").run { assertTrue(ok); assertEquals("opus", ext); assertEquals("HEAD + inferred", method) }
        // Here the size is the total after '/' in "bytes 0-3/9999", and the extension comes from
        // the leading "fLaC" bytes.
        probe("/blob").run { assertTrue(ok); assertEquals("flac", ext); assertEquals(9999L, fileSizeBytes); assertEquals("GET(stream) + inferred", method) }
        // Bytes 4 to 7 read "ftyp" with brand "M4A ", which is what yields "m4a".
        probe("/box").run { assertTrue(ok); assertEquals("m4a", ext) }
        probe("/page").run { assertFalse(ok); assertEquals("NULL", extension) }
        // The path is unknown, so both HEAD and GET get 404 and the label records the failed
        // fallback.
        probe("/gone.mp3").run { assertFalse(ok); assertEquals("HEAD -> GET (failed)", method) }
    } finally {
        server.stop(0)
    }
}
