/*
 * Runs ProviderCascade against FakeWeb routes for Deezer and SoundCloud, logging the chosen
 * provider and every attempt. Deezer's search returns only track 10. Its track lookups serve 10
 * and 11, whose preview links point at a CDN that answers audio/mpeg. SoundCloud's search returns
 * five tracks, and the CDN size of each one depends on its id.
 */
package com.alsalin.core.source

import com.alsalin.core.FakeWeb
import com.alsalin.core.Reply
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.ProviderOutcome.EMPTY
import com.alsalin.core.source.ProviderOutcome.OK
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Deezer has previews of "Song" (10) and "Missing" (11); of SoundCloud's five, 23 is the largest full match. */
class ProviderCascadeTest {
    private val dz = "DeezerMusicClient"
    private val sc = "SoundCloudMusicClient"
    /**
     * With expected duration 200 s, track 22 (260 s) is off, 24 has another title and 25 another
     * artist. 21 (1000 bytes) and 23 (3000 bytes) both match, so 23 wins on size.
     */
    private val sizes = mapOf(21 to 1000, 22 to 9000, 23 to 3000, 24 to 8000, 25 to 7000)
    private val scPage = listOf(
        scTrack(21, "Song"), scTrack(22, "Song", durMs = 260_000), scTrack(23, "Song", durMs = 205_000),
        scTrack(24, "Other"), scTrack(25, "Song", artist = "Someone Else"),
    )

    private fun deezer(id: Int, title: String) =
        """{"id":$id,"title":"$title","duration":200,"artist":{"name":"Artist"},"preview":"https://cdnt-preview.dzcdn.net/$id.mp3"}"""

    private fun route(host: String, path: String): Reply? = when (host) {
        "api.deezer.com" -> when {
            path.startsWith("/search?") -> Reply(body = """{"data":[${deezer(10, "Song")}]}""")
            // takeLast(2) reads the id from the path, e.g. "/track/11" gives 11, titled "Missing".
            path == "/track/10" || path == "/track/11" -> Reply(body = deezer(path.takeLast(2).toInt(), if (path.endsWith("0")) "Song" else "Missing"))
            else -> null
        }
        "cdnt-preview.dzcdn.net" -> Reply(headers = mapOf("Content-Type" to "audio/mpeg"))
        else -> scRoute(host, path, { p ->
            when {
                p.startsWith("/search/tracks") -> Reply(body = """{"collection":[${scPage.joinToString(",")}]}""")
                p.startsWith("/tracks/21?") -> Reply(body = scTrack(21, "Song"))
                else -> null
            }
        }) { p -> Reply(headers = mapOf("Content-Length" to sizes[p.removePrefix("/").substringBefore('.').toInt()].toString())) }
    }

    private fun web() = FakeWeb(listOf("api.deezer.com", "cdnt-preview.dzcdn.net", SC_API, SC_CDN), ::route)
    /**
     * Repeats and unknown client names drop out, leaving [dz, sc] as the test's first assertion
     * shows.
     */
    private val cascade = ProviderCascade(listOf(dz, sc, dz, "NoSuchClient"), SC_CONFIG, 60_000)

    /** The chosen provider and id, then every attempt. */
    private fun CascadeResult<SongInfo>.log() = listOf(provider to value?.identifier) + attempts.map { it.source to it.outcome }

    @Test
    fun findTakesTheFirstSourceWithAnAcceptedHitAndTheLargestThere() = web().use {
        assertEquals(listOf(dz, sc), cascade.sources)
        // An empty source is retried before the next one is asked.
        val full = runBlocking { cascade.find("Song", "Artist", fullTracksOnly = true, expectedSeconds = 200) }
        assertEquals(listOf(sc to "23", dz to EMPTY, dz to EMPTY, sc to OK), full.log())
        // Without fullTracksOnly, Deezer's track 10 is accepted on the first attempt.
        assertEquals(listOf(dz to "10", dz to OK), runBlocking { cascade.find("Song", "Artist") }.log())
    }

    @Test
    fun streamableTriesOwnSourceThenFullStreamsElsewhereThenThePreview() = web().use {
        val song = SongInfo(source = dz, identifier = "10", songName = "Song", singers = "Artist", durationSeconds = 200)
        fun streamable(song: SongInfo, allowPreview: Boolean = true) = runBlocking { cascade.streamable(song, allowPreview) }.log()
        // Deezer refreshes track 10, but it is only a preview, so SoundCloud is asked and its
        // largest full match 23 is chosen.
        assertEquals(listOf(sc to "23", dz to OK, sc to OK), streamable(song))
        // A SoundCloud song is refreshed from its own source through /tracks/21, with one attempt.
        assertEquals(listOf(sc to "21", sc to OK), streamable(song.copy(source = sc, identifier = "21")))
        val missing = song.copy(identifier = "11", songName = "Missing")
        // SoundCloud has no "Missing" track and comes back empty on both tries, so Deezer's
        // preview of 11 is the result.
        assertEquals(listOf(dz to "11", dz to OK, sc to EMPTY, sc to EMPTY), streamable(missing))
        // With previews refused, the same attempts end with no provider and no value.
        assertEquals(listOf(null to null, dz to OK, sc to EMPTY, sc to EMPTY), streamable(missing, allowPreview = false))
    }
}
