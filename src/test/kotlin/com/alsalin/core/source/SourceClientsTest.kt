package com.alsalin.core.source

import com.alsalin.android.MusicProxySelector
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.HttpClient
import com.alsalin.core.util.LoggerHandle
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.StubProxy

/**
 * Each source through the stand-in proxy, joined as the app joins it: a [ProviderCascade] over the
 * registry's client with the app's client config (SearchViewModel.clientConfig) finds the catalogue
 * track "Ледокол" by "Северный Ветер" (3:34) as the catalogue resolves a track, then `streamable`
 * refreshes its stream as playback does (YouTube Music plays through `resolveAudio` instead), and
 * the stream link must answer with audio.
 */
class SourceClientsTest {
    private val title = "Ледокол"
    private val artist = "Северный Ветер"
    private val log = CopyOnWriteArrayList<String>()
    private val logger = object : LoggerHandle {
        override fun info(message: String) {}
        override fun warning(message: String) { log += message }
        override fun error(message: String) { log += message }
    }

    @Before
    fun proxy() = MusicProxySelector.usePort(StubProxy.start())

    /** The core tests that follow expect no application proxy. */
    @After
    fun noProxy() = MusicProxySelector.clear()

    /** As SearchViewModel.clientConfig builds it, with the sign-in values of the stand-in catalogue. */
    private fun config(overrides: Map<String, String> = emptyMap()) = MusicClientConfig(
        maxRetries = 30,
        workDir = Files.createTempDirectory("out").toString(),
        logger = logger,
        sourceOverrides = overrides,
    )

    /** The track found by a cascade of [source] alone (checked), and the cascade for the next step. */
    private fun find(source: String, overrides: Map<String, String> = emptyMap()): Pair<SongInfo, ProviderCascade> {
        val cascade = ProviderCascade(listOf(source), config(overrides), 7_000)
        val found = runBlocking { cascade.find(title, artist, expectedSeconds = 214) }
        assertEquals("$log", source, found.provider)
        val song = found.value!!
        assertEquals(listOf(source, title, artist, 214L), listOf(song.source, song.songName, song.singers, song.durationSeconds))
        return song to cascade
    }

    /** The fresh stream of [song] from its own source, first try, and its link answering with [mime]. */
    private fun streamable(song: SongInfo, cascade: ProviderCascade, mime: String): SongInfo {
        val result = runBlocking { cascade.streamable(song) }
        assertEquals("$log", listOf(ProviderAttempt(song.source, ProviderOutcome.OK)), result.attempts.map { it.copy(elapsedMs = 0) })
        val stream = result.value!!
        assertEquals(song.identifier, stream.identifier)
        assertAnswers(stream.downloadUrl, mime, stream.downloadHeaders)
        return stream
    }

    private fun assertAnswers(url: String?, mime: String, headers: Map<String, String> = emptyMap()) {
        val http = HttpClient(retries = 1)
        val bytes = try {
            http.get(url!!, headers = headers)!!.use { assertEquals(mime, it.header("Content-Type")); it.body!!.bytes() }
        } finally { http.close() }
        assertTrue(bytes.size > 1000)
    }

    @Test
    fun youTubeMusicFindsTheSongAndPlaysItsAudioStream() {
        val (song, _) = find("YouTubeMusicClient")
        assertNotNull(YouTubeMusicClient.watchUrl(song))
        // The app resolves YouTube Music audio on its own client (SearchViewModel.resolveAudioStream).
        val client = YouTubeMusicClient(config())
        val stream = try { runBlocking { client.resolveAudio(song) } } finally { client.close() }
        assertEquals(listOf("m4a", 214_000L, false), listOf(stream.extension, stream.durationMs, stream.converted))
        assertTrue(stream.url, stream.url.startsWith("https://rr3---sn-stub.googlevideo.com/videoplayback?id=${song.identifier}"))
        assertAnswers(stream.url, "audio/mp4", stream.headers)
    }

    @Test
    fun deezerFindsThePreviewAndFallsBackToItWhenNothingElsePlays() {
        val (song, cascade) = find("DeezerMusicClient")
        assertEquals(true, song.rawData["preview"])
        // The own source's preview is no full stream, so the cascade ends on the preview of last resort.
        val stream = streamable(song, cascade, "audio/mpeg")
        assertEquals(true, stream.rawData["preview"])
        assertTrue(stream.downloadUrl!!.startsWith("https://cdnt-preview.dzcdn.net/"))
    }

    @Test
    fun qobuzWithAnAccountStreamsTheFullFlac() {
        val keys = mapOf("qobuz_app_id" to "950096963", "qobuz_app_secret" to "stub-qobuz-secret", "user_auth_token" to "qobuz-user-token")
        val (song, cascade) = find("QobuzMusicClient", keys)
        assertTrue(isFullStream(song))
        val stream = streamable(song, cascade, "audio/flac")
        assertEquals(listOf("flac", false, 44_100), listOf(stream.ext, stream.rawData["preview"], stream.sampleRate))
    }

    @Test
    fun yandexWithATokenStreamsTheFullMp3() {
        val (song, cascade) = find("YandexMusicClient", mapOf("yandex_token" to "y0_stub_token"))
        assertTrue(isFullStream(song))
        val stream = streamable(song, cascade, "audio/mpeg")
        assertEquals(listOf("mp3", 320, false), listOf(stream.ext, stream.bitrate, stream.rawData["preview"]))
        assertTrue(stream.downloadUrl!!.matches(Regex("https://s01vla\\.storage\\.yandex\\.net/get-mp3/[0-9a-f]{32}/.+/301\\.mp3")))
    }

    @Test
    fun vkWithATokenStreamsTheMp3() {
        // The app has no VK token setting yet; the client reads `vk_token` from the overrides.
        val (song, cascade) = find("VKMusicClient", mapOf("vk_token" to "vk1.a.stub-token"))
        assertEquals("-2000000101_301", song.identifier)
        val stream = streamable(song, cascade, "audio/mpeg")
        assertEquals(listOf("mp3", "HTTP"), listOf(stream.ext, stream.protocol))
    }
}
