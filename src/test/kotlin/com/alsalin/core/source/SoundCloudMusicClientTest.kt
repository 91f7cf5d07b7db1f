package com.alsalin.core.source

import com.alsalin.core.FakeWeb
import com.alsalin.core.Reply
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

const val SC_API = "api-v2.soundcloud.com"
const val SC_CDN = "cf-media.sndcdn.com"
val SC_ID = "c".repeat(32)
val SC_CONFIG = MusicClientConfig(defaultSearchCookies = mapOf("client_id" to SC_ID))

/** A SoundCloud track; each transcoding "protocol:preset:file" resolves via /media/<file> to the CDN file. */
fun scTrack(id: Any, title: String, artist: String = "Artist", durMs: Long = 200_000, extra: String = "",
            codings: List<String> = listOf("progressive:1:$id.mp3")): String {
    val media = codings.joinToString(",") { c ->
        val (protocol, preset, file) = c.split(":")
        """{"url":"https://$SC_API/media/$file","preset":$preset,"format":{"protocol":"$protocol"}}"""
    }
    // A String id is quoted, so tests can cover both numeric and string ids in the JSON.
    val jsonId = if (id is String) "\"$id\"" else id
    return """{"id":$jsonId,"title":"$title","duration":$durMs,"user":{"username":"$artist"},$extra"media":{"transcodings":[$media]}}"""
}

/** SoundCloud's API host, whose /media/<file> points at the CDN file, and its CDN. */
fun scRoute(host: String, path: String, api: (String) -> Reply?, cdn: (String) -> Reply?): Reply? = when {
    host == SC_CDN -> cdn(path)
    // The query, such as client_id, is cut off before the file name goes into the CDN URL.
    path.startsWith("/media/") -> Reply(body = """{"url":"https://$SC_CDN/${path.removePrefix("/media/").substringBefore('?')}"}""")
    else -> api(path)
}

class SoundCloudMusicClientTest {
    @Test
    fun searchKeepsPageOrderPicksProgressiveThenPresetAndFallsBackPerTrack() {
        // Track 1 should pick progressive preset 5 over preset 1, HLS and encrypted HLS, take
        // "Pub" as artist and send its authorization. Track 2's progressive file is missing, so
        // HLS is used instead. Track 3 has no media and is fetched again by id. The second id 1 is
        // a repeat and is dropped.
        val page = listOf(
            scTrack(1, "One", durMs = 215_000, extra = """"publisher_metadata":{"artist":"Pub"},"track_authorization":"auth1",""",
                codings = listOf("hls:9:1-hls.m3u8", "progressive:1:1-lo.mp3", "progressive:5:1-hi.mp3", "encrypted-hls:99:1-enc.m3u8")),
            scTrack("2", "Two", artist = "u2", codings = listOf("progressive:5:2-dead.mp3", "hls:1:2.m3u8")),
            """{"id":3,"title":"Three"}""",
            scTrack(1, "One"),
        )
        val api = { path: String ->
            when {
                path.startsWith("/search/tracks") -> Reply(body = """{"collection":[${page.joinToString(",")}]}""")
                path.startsWith("/tracks/3?") -> Reply(body = scTrack(3, "Three"))
                else -> null
            }
        }
        // Returning null makes FakeWeb answer 404, so /2-dead.mp3 is the broken file.
        val cdn = { path: String -> Reply(headers = mapOf("Content-Length" to "4321")).takeUnless { path.startsWith("/2-dead") } }
        FakeWeb(listOf(SC_API, SC_CDN)) { host, path -> scRoute(host, path, api, cdn) }.use { web ->
            val songs = runBlocking { SoundCloudMusicClient(SC_CONFIG).search("q") }
            assertEquals(listOf("1", "2", "3"), songs.map { it.identifier })
            val facts = songs.map { listOf(it.downloadUrl, it.protocol, it.singers, it.songName, it.durationSeconds, it.fileSizeBytes) }
            assertEquals(listOf("https://$SC_CDN/1-hi.mp3", "HTTP", "Pub", "One", 215L, 4321L), facts[0])
            // The duration comes from the default 200000 ms, which is 200 s, and the size of the
            // HLS playlist is also read from the CDN.
            assertEquals(listOf("https://$SC_CDN/2.m3u8", "HLS", "u2", "Two", 200L, 4321L), facts[1])
            assertEquals("Three", songs[2].songName)
            // The search asks for 5 tracks from offset 0 and sends client_id from the config's
            // search cookies.
            assertTrue(web.seen.any { it.startsWith("GET $SC_API/search/tracks?q=q&client_id=$SC_ID&limit=5&offset=0") })
            assertTrue(web.seen.any { it.startsWith("GET $SC_API/media/1-hi.mp3?client_id=$SC_ID&track_authorization=auth1") })
            // Only the chosen transcoding of each track is resolved through /media.
            assertTrue(web.seen.none { "1-lo" in it || "1-hls" in it || "1-enc" in it })
        }
    }
}
