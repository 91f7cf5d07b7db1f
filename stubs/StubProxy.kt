/** Stands in for the outside internet: a local HTTP proxy that ends TLS itself and hands each request by host to a service handler. */
package stubs

import java.io.BufferedInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import javax.net.ssl.SSLSocket
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StubProxy {
    @Volatile private var server: ServerSocket? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-proxy").apply { isDaemon = true } }

    /** Port of the running proxy, 0 when none runs. */
    val port: Int get() = server?.localPort ?: 0

    /** Starts the proxy once per JVM on 127.0.0.1 ([fixedPort] 0 = any free port) and returns its port. */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(fixedPort: Int = 0): Int {
        server?.let { return it.localPort }
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), fixedPort), 128) }
        server = socket
        pool.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                pool.execute { serve(client) }
            }
        }
        return socket.localPort
    }

    /** Runs the proxy alone: `StubProxy [port]` prints the port and serves until killed. */
    @JvmStatic
    fun main(args: Array<String>) {
        println(start(args.firstOrNull()?.toIntOrNull() ?: 0))
        Thread.currentThread().join()
    }

    private fun serve(socket: Socket) = runCatching {
        socket.use {
            socket.soTimeout = 120_000
            var input = BufferedInputStream(socket.getInputStream())
            var output = socket.getOutputStream()
            var tunnel: String? = null
            while (true) {
                val (req, target) = Wire.read(input, tunnel) ?: return@use
                if (tunnel == null && (req.host == "localhost" || req.host.startsWith("127."))) return@use passThrough(socket, input, req, target)
                if (req.method == "CONNECT" && tunnel == null) {
                    output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                    output.flush()
                    val port = target.substringAfter(':', "443").toIntOrNull() ?: 443
                    // An ordinary forward proxy relays the tunnel's bytes to the real host
                    // untouched, but here TLS ends in this process with a leaf certificate for
                    // req.host signed by the test CA, so only a client that trusts that CA gets
                    // past the handshake.
                    val ssl = Tls.context(req.host).socketFactory.createSocket(socket, req.host, port, true) as SSLSocket
                    ssl.useClientMode = false
                    input = BufferedInputStream(ssl.inputStream)
                    output = ssl.outputStream
                    tunnel = req.host
                    continue
                }
                val close = req.header("Connection").equals("close", true)
                Wire.write(output, req, Services.handle(req), close)
                if (close) return@use
            }
        }
    }

    /** Local servers (tests' own) are reached as through any proxy: a raw tunnel, or the request passed on. */
    private fun passThrough(client: Socket, input: java.io.InputStream, req: Req, target: String) {
        val connect = req.method == "CONNECT"
        Socket(req.host, if (connect) target.substringAfterLast(':').toInt() else java.net.URI(target).port.takeIf { it > 0 } ?: 80).use { up ->
            if (connect) client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            else up.getOutputStream().write(("${req.method} ${req.path}${if (req.rawQuery.isEmpty()) "" else "?" + req.rawQuery} HTTP/1.1\r\n" +
                req.headers.filterKeys { !it.equals("Transfer-Encoding", true) && !it.equals("Content-Length", true) }.entries.joinToString("") { "${it.key}: ${it.value}\r\n" } +
                "Content-Length: ${req.body.size}\r\n\r\n").toByteArray() + req.body)
            val back = thread(isDaemon = true) { runCatching { up.getInputStream().copyTo(client.getOutputStream()); client.shutdownOutput() } }
            runCatching { input.copyTo(up.getOutputStream()); up.shutdownOutput() }
            back.join()
        }
    }
}

/** Host certificates signed at run time by the fixed test CA in stubs/ca. */
object Tls {
    val ca: HeldCertificate by lazy {
        HeldCertificate.decode(File(Data.root, "ca/ca-cert.pem").readText() + File(Data.root, "ca/ca-key.pem").readText())
    }
    private val contexts = ConcurrentHashMap<String, SSLContext>()

    fun context(host: String): SSLContext = contexts.getOrPut(host) {
        val leaf = HeldCertificate.Builder().commonName(host).addSubjectAlternativeName(host).signedBy(ca)
            .duration(30, java.util.concurrent.TimeUnit.DAYS).build()
        HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().sslContext()
    }
}

/** Service handlers by host; any other host is served as a media CDN ([Media]). */
object Services {
    private val byHost: Map<String, (Req) -> Res?> = mapOf(
        "soundcloud.com" to SoundCloud::site,
        "a-v2.sndcdn.com" to SoundCloud::script,
        "api-v2.soundcloud.com" to SoundCloud::api,
        "api.deezer.com" to Deezer::api,
        "itunes.apple.com" to Apple::itunes,
        "music.apple.com" to Apple::web,
        "lrclib.net" to Lyrics::lrclib,
        "lyrics-api.binimum.org" to Lyrics::bini,
        "lrc.red" to Lyrics::ttml,
        "musicbrainz.org" to MusicBrainz::ws,
        "coverartarchive.org" to MusicBrainz::coverArt,
        "api.podcastindex.org" to Podcasts::search,
        "feeds.example" to Podcasts::feed,
        "archive.org" to Archive::api,
        "open.spotify.com" to Spotify::open,
        "api.spotify.com" to Spotify::api,
        "open.spotifycdn.com" to Spotify::bundle,
        "api-partner.spotify.com" to Spotify::pathfinder,
        "spclient.wg.spotify.com" to Spotify::canvazCache,
        "api.music.yandex.net" to Yandex::api,
        "storage.mds.yandex.net" to Yandex::storage,
        "api.vk.com" to VK::api,
        "oauth2.googleapis.com" to GoogleAuth::oauth,
        "www.google.com" to GoogleAuth::devicePage,
        "www.gstatic.com" to { r -> if (r.path == "/generate_204") Res(204) else null },
        "app.example" to AppServer::api,
        "t.me" to AppServer::telegram,
        "updates.example" to AppServer::updates,
        "artwork.example" to Artwork::artwork,
        "canvas-manifest.example" to Artwork::canvasManifest,
        "www.qobuz.com" to Qobuz::api,
        "vpn.example" to VpnSubscription::sub,
        "www.jiosaavn.com" to Lyrics::jioSaavn,
        "mp3juice.sc" to Converters::mp3juice,
        "theta.thetacloud.org" to Converters::theta,
        "cnv.cx" to Converters::cnv,
        "cdn1.yt-dl.click" to Converters::tunnel,
        "music.youtube.com" to YouTube::music,
        "www.youtube.com" to YouTube::player,
        "rr3---sn-stub.googlevideo.com" to YouTube::stream,
    )

    /** Extra handlers added by tests or later stand-ins, checked before the built-in ones. */
    val extra = ConcurrentHashMap<String, (Req) -> Res?>()

    /**
     * A handler that throws produces a 500 whose JSON error field holds the exception's text, a
     * body that none of the imitated services send.
     */
    fun handle(req: Req): Res = runCatching {
        (extra[req.host] ?: byHost[req.host])?.invoke(req) ?: Media.serve(req) ?: notFound()
    }.getOrElse { json(obj("error" to it.toString()), 500) }
}
