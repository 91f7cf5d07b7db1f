/*
 * Looks up a short music-video preview for a song through the iTunes Search API and wraps it as a
 * playable video clip. load needs a song title and returns null without one. It builds a single
 * search term from the artist and title, then tries three endpoints in turn: no country, the
 * configured storefront, then a fixed third country. In each response it keeps only results that
 * have a preview URL. It then picks a title-and-artist match, or else an artist-only match. The
 * first https preview found ends the search.
 */
package com.alsalin.core.net

import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientConfig
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppleMusicVideoClipProvider(
    private val config: MusicClientConfig,
    private val storefront: String = "us",
) : ClipProvider {
    override val name: String = "Apple Video"
    /**
     * This client is built once and shared by every load call. It is configured with a JSON Accept
     * header, a mobile browser User-Agent and an 8-second connect timeout.
     */
    private val http = HttpClient(
        config.logger,
        1,
        connectTimeoutSeconds = 8,
        headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/145.0.0.0 Mobile Safari/537.36",
            "Accept" to "application/json",
        ),
    )

    override suspend fun load(song: SongInfo): ClipSpec.Video? = withContext(Dispatchers.IO) {
        val title = song.songName?.trim()?.takeIf(String::isNotEmpty) ?: return@withContext null
        // The literal "NULL" counts as no artist, so the query is then the title alone.
        val artist = song.singers?.trim()?.takeIf { it.isNotEmpty() && it != "NULL" }
        val query = listOfNotNull(artist, title).joinToString(" ")
        val encoded = URLEncoder.encode(query, "UTF-8")
        val endpoints = listOf(
            "https://itunes.apple.com/search?term=$encoded&entity=musicVideo&limit=12&media=music",
            "https://itunes.apple.com/search?term=$encoded&entity=musicVideo&limit=12&media=music&country=$storefront",
            "https://itunes.apple.com/search?term=$encoded&entity=musicVideo&limit=12&media=music&country=ru",
        )
        for (endpoint in endpoints) {
            // A failed request or unreadable body moves on to the next endpoint instead of ending
            // the lookup.
            val json = http.get(endpoint)?.use { it.textOrNull() } ?: continue
            val results = JsonUtilObject.items(JsonUtilObject.path(json, listOf("results")))
                .filter { !JsonUtilObject.str(it, "previewUrl").isNullOrBlank() }
            // Prefer a title and artist match, otherwise fall back to an artist-only match
            val match = results.firstOrNull {
                // The title passes on equality or containment either way. For example, the track
                // name "Song (Live)" normalizes to "song" and so matches the title "Song".
                val trackName = JsonUtilObject.str(it, "trackName") ?: ""
                (normalizedForClip(trackName) == normalizedForClip(title) ||
                    normalizedForClip(trackName).contains(normalizedForClip(title)) ||
                    normalizedForClip(title).contains(normalizedForClip(trackName))) &&
                    (artist == null || ArtistIdentity.matches(SongInfo(singers = JsonUtilObject.str(it, "artistName") ?: ""), artist))
            } ?: results.firstOrNull { artist != null && ArtistIdentity.matches(SongInfo(singers = JsonUtilObject.str(it, "artistName") ?: ""), artist) }
            // A missing match or a non-https preview also moves on to the next endpoint.
            val preview = match?.let { JsonUtilObject.str(it, "previewUrl") }?.takeIf { it.startsWith("https://") } ?: continue
            return@withContext ClipSpec.Video(
                url = preview,
                provider = name,
                coverUrl = song.coverUrl,
                headers = mapOf(
                    "User-Agent" to "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/145.0.0.0 Mobile Safari/537.36",
                    "Referer" to "https://music.apple.com/",
                ),
            )
        }
        // Reached only when none of the three endpoints gave a usable https preview.
        null
    }

    /**
     * Lowercases, folds ё to е, blanks out parenthesized and bracketed segments, and turns every
     * run of non-letters and non-digits into one space.
     */
    private fun normalizedForClip(input: String): String =
        input.lowercase(Locale.ROOT).replace("ё", "е").replace(Regex("\\([^)]*\\)|\\[[^]]*]"), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()
}
