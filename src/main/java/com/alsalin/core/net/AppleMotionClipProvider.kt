package com.alsalin.core.net

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Apple Music motion artwork: finds the song's album through the iTunes search, then reads the
 * album page's animated cover — square as the clip, tall as [ClipSpec.Video.portraitUrl].
 */
class AppleMotionClipProvider(
    private val config: MusicClientConfig,
    private val storefront: String = "us",
) : ClipProvider {
    override val name: String = ClipSource.APPLE.label

    private val http = HttpClient(config.logger, retries = 1, headers = mapOf("User-Agent" to USER_AGENT), timeoutSeconds = 8L)

    override suspend fun load(song: SongInfo): ClipSpec.Video? = withContext(Dispatchers.IO) {
        val title = CanvasMatch.cleanTitle(song.songName)
        val artist = song.singers?.takeIf { it != "NULL" }.orEmpty()
        if (title.isBlank() || artist.isBlank()) return@withContext null
        val json = http.get(
            "https://itunes.apple.com/search",
            params = mapOf("term" to "$artist $title", "entity" to "song", "limit" to "10", "country" to storefront),
        )?.use { it.textOrNull() } ?: return@withContext null
        // The first song whose title and artists match gives the album page.
        val albumUrl = JsonUtilObject.items(JsonUtilObject.path(json, listOf("results"))).firstOrNull {
            CanvasMatch.matches(JsonUtilObject.str(it, "trackName"), CanvasMatch.splitArtists(JsonUtilObject.str(it, "artistName")), title, artist)
        }?.let { JsonUtilObject.str(it, "collectionViewUrl") }?.takeIf { it.startsWith("https://") } ?: return@withContext null
        val page = http.get(albumUrl, headers = mapOf("Accept" to "text/html"))?.use { it.textOrNull() } ?: return@withContext null
        val square = SQUARE.find(page)?.groupValues?.get(1)?.unescape() ?: return@withContext null
        ClipSpec.Video(
            url = square,
            provider = name,
            coverUrl = song.coverUrl,
            headers = mapOf("User-Agent" to USER_AGENT),
            source = ClipSource.APPLE,
            portraitUrl = TALL.find(page)?.groupValues?.get(1)?.unescape(),
        )
    }

    /** JSON embedded in the page escapes slashes as "\/" or "\u002F". */
    private fun String.unescape(): String = replace("\\/", "/").replace("\\u002F", "/", ignoreCase = true)

    private companion object {
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"

        /** `"motion…Square…": { …, "video": "https://…" }` and the tall (3:4) twin. */
        val SQUARE = Regex("\"motion\\w*(?:Square|1x1)\\w*\"\\s*:\\s*\\{[^{}]*?\"video\"\\s*:\\s*\"(https:[^\"]+)\"")
        val TALL = Regex("\"motion\\w*(?:Tall|3x4)\\w*\"\\s*:\\s*\\{[^{}]*?\"video\"\\s*:\\s*\"(https:[^\"]+)\"")
    }
}
