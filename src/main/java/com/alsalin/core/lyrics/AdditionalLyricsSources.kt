package com.alsalin.core.lyrics

import com.alsalin.core.model.SongInfo
import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonObject
import org.jsoup.Jsoup

/**
 * Extra lyric providers. [get] performs an HTTP GET with the given query
 * parameters and returns the response body, or null on failure.
 */
class AdditionalLyricsSources(
    private val get: (url: String, params: Map<String, String>) -> String?,
) {
    private fun json(url: String, query: Map<String, String>): JsonObject? =
        get(url, query)?.let { JsonUtil.parseObject(it) }

    fun jioSaavn(song: SongInfo): Lyrics? {
        // The identifier is sent as lyrics_id, so songs from other sources are skipped.
        if (song.source != "JioSaavnMusicClient") return null
        val id = song.identifier ?: return null
        val data = json(
            "https://www.jiosaavn.com/api.php",
            mapOf(
                "__call" to "lyrics.getLyrics",
                "ctx" to "web6dot0",
                "api_version" to "4",
                "_format" to "json",
                "_marker" to "0",
                "lyrics_id" to id,
            ),
        ) ?: return null
        val html = JsonUtil.str(data, "lyrics") ?: return null
        // Breaks become newlines before parsing so wholeText keeps the line structure; the match
        // ignores case and covers <br>, <br/> and <br />.
        val text = Jsoup.parse(html.replace(Regex("(?i)<br\\s*/?>"), "\n")).wholeText()
        return textLyrics(text, "JioSaavn")
    }

    companion object {
        internal fun matches(title: String, artist: String, hitTitle: String, hitArtist: String): Boolean =
            LyricQueries.matches(title, artist, hitTitle, hitArtist)

        /**
         * Builds lyrics from raw provider text: synced when it parses as LRC,
         * plain otherwise. Blank, "NULL", URL, JSON and HTML payloads are rejected.
         */
        internal fun textLyrics(raw: String?, provider: String): Lyrics? {
            val text = raw?.trim()
                ?.takeIf { it.isNotBlank() && it != "NULL" && !it.startsWith("http") }
                ?: return null
            // A non-empty LRC parse wins, and the raw text is kept alongside the timed lines.
            val lines = LyricsFetcher.parseLrc(text)
            if (lines.isNotEmpty()) return Lyrics(lines, text, provider)
            // Text that is not LRC but starts like JSON or markup, or contains a doctype, yields
            // no lyrics.
            if (!text.startsWith("{") && !text.startsWith("<") && !text.contains("<!DOCTYPE", ignoreCase = true)) {
                return Lyrics(plain = text, provider = provider)
            }
            return null
        }
    }
}
