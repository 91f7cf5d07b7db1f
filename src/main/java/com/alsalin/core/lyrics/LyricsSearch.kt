/*
 * Fetches the Apple Music web search page for a phrase and turns the JSON embedded in its
 * serialized-server-data script into lyric matches. search runs the request on the IO dispatcher
 * and hands the HTML to parse, which walks data, then each page's data.sections, then items, and
 * keeps songs flagged with lyrics. A null response, or embedded data that JsonUtil rejects, ends
 * in IOException.
 */
package com.alsalin.core.lyrics

import com.alsalin.core.net.HttpClient
import com.alsalin.core.util.JsonUtil
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Discovers songs with lyrics from Apple Music's public web search.
 */
object LyricsSearch {
    private val http = HttpClient(retries = 1, timeoutSeconds = 10L, followRedirects = true)
    /**
     * The lazy group with DOT_MATCHES_ALL spans newlines but stops at the first closing script
     * tag.
     */
    private val serverData = Regex(
        """<script\b[^>]*\bid\s*=\s*["']serialized-server-data["'][^>]*>(.*?)</script\s*>""",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    suspend fun search(phrase: String): List<LyricsMatch> = withContext(Dispatchers.IO) {
        val body = http.get(
            SEARCH_URL,
            params = mapOf("term" to phrase),
            headers = mapOf("Accept-Language" to "en-US,en;q=0.9", "Accept" to "text/html"),
        )?.use { it.body?.string().orEmpty() }
            ?: throw IOException("Lyrics search unavailable")
        parse(body)
    }

    internal fun parse(html: String): List<LyricsMatch> {
        val data = serverData.find(html)?.groupValues?.get(1)
        val root = JsonUtil.parseObject(data) ?: throw IOException("Missing Apple Music search data")
        val pages = JsonUtil.array(root, "data") ?: throw IOException("Invalid Apple Music search data")
        return pages.asSequence()
            .filterIsInstance<JsonObject>()
            .flatMap { page -> JsonUtil.obj(page, "data").objects("sections") }
            .flatMap { section -> section.objects("items") }
            .mapNotNull { item -> item.parseMatch() }
            .distinctBy { it.title.lowercase() to it.artist.lowercase() }
            .take(25)
            .toList()
    }

    private fun JsonObject.parseMatch(): LyricsMatch? {
        if (JsonUtil.str(JsonUtil.obj(this, "contentDescriptor"), "kind") != "song") return null
        // A lyric match is signalled by text starting with "Lyrics:", ignoring case and leading
        // spaces.
        val hasLyrics = JsonUtil.str(this, "subheadline").isLyricMatch() ||
            objects("tertiaryLinks").any { JsonUtil.str(it, "title").isLyricMatch() }
        if (!hasLyrics) return null
        val title = JsonUtil.str(this, "title")?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val artistFromLinks = objects("subtitleLinks")
            .mapNotNull { JsonUtil.str(it, "title") }
            .joinToString(", ")
            .trim()
        // Without subtitle link names, the text after the first '·' is used, so "Song · Artist"
        // gives "Artist"; a subtitle with no '·' gives "", and the item is dropped.
        val artist = artistFromLinks.ifBlank {
            JsonUtil.str(this, "subtitle").orEmpty().substringAfter('·', "").trim()
        }
        return if (artist.isEmpty()) null else LyricsMatch(title, artist)
    }

    private fun String?.isLyricMatch(): Boolean =
        this?.trimStart()?.startsWith("Lyrics:", ignoreCase = true) == true

    /**
     * Missing arrays become an empty sequence, and non-object elements are skipped.
     */
    private fun JsonObject?.objects(key: String): Sequence<JsonObject> =
        JsonUtil.array(this, key).orEmpty().asSequence().filterIsInstance<JsonObject>()

    private const val SEARCH_URL = "https://music.apple.com/us/search"
}
