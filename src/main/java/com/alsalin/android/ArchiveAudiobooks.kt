/*
 * Searches the Internet Archive for audiobooks and turns one book's file list into playable
 * chapter entries. search builds an advancedsearch query from the user's words and maps the result
 * docs to Book values. open fetches one item's metadata and hands its files array to chapters,
 * which filters, deduplicates and orders the audio files, then builds SongInfo records with direct
 * download URLs. Both network paths run on the IO dispatcher through fetch, and field flattens
 * JSON strings or arrays into trimmed text.
 */
package com.alsalin.android

import com.alsalin.core.model.DownloadUrlStatus
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.HttpClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl

object ArchiveAudiobooks {
    const val SOURCE = "InternetArchiveAudiobooks"
    const val PAGE_SIZE = 24

    private val base = "https://archive.org/".toHttpUrl()
    private val http = HttpClient(retries = 1, timeoutSeconds = 15L, preferIpv6 = true)
    /**
     * Accepted item ids contain only letters, digits, dot, underscore and hyphen; search drops
     * results that don't match, and open rejects them.
     */
    private val identifiers = Regex("[A-Za-z0-9._-]+")
    private val words = Regex("[\\p{L}\\p{N}]+")
    /**
     * Captures leading digits only, so "12 - Intro" yields 12 while "Intro 12" has no match.
     */
    private val chapterNumber = Regex("^([0-9]+)")

    data class Page(val books: List<Book>, val total: Int)
    data class Edition(val book: Book, val chapters: List<SongInfo>)

    @Serializable
    data class Book(
        val id: String,
        val title: String,
        val author: String?
    ) {
        // The id goes in as a single encoded path segment, giving services/img/<id> under base.
        val coverUrl: String
            get() = base.newBuilder()
                .addPathSegments("services/img").addPathSegment(id).build().toString()
    }

    suspend fun search(query: String, page: Int): Page = withContext(Dispatchers.IO) {
        // Only runs of letters and digits survive, capped at 16, so quotes or operators in the
        // query never reach the search expression; "Tom's war" becomes Tom, s, war.
        val terms = words.findAll(query).take(16).map { it.value }.toList()
        var q = "mediatype:audio AND (collection:librivoxaudio OR collection:audio_bookspoetry OR collection:audioboo_ru)"
        // Terms are ANDed, and each one must match either the title or the creator.
        terms.forEach { term -> q += " AND (title:\"${term}\" OR creator:\"${term}\")" }
        val url = base.newBuilder().addPathSegment("advancedsearch.php").apply {
            addQueryParameter("q", q); addQueryParameter("fl[]", "identifier")
            addQueryParameter("fl[]", "title"); addQueryParameter("fl[]", "creator")
            addQueryParameter("rows", PAGE_SIZE.toString()); addQueryParameter("page", page.toString())
            // The download-count sort is sent only for an empty query; with terms, no sort
            // parameter is sent.
            addQueryParameter("output", "json"); if (terms.isEmpty()) addQueryParameter("sort[]", "downloads desc")
        }.build()
        val response = fetch(url.toString())["response"] as? JsonObject ?: throw IOException("Missing search results")
        val books = (response["docs"] as? JsonArray).orEmpty().mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            val id = o.field("identifier")?.takeIf { identifiers.matches(it) } ?: return@mapNotNull null
            Book(id, o.field("title") ?: id, o.field("creator"))
        }.distinctBy { it.id }
        // If numFound is missing or not an integer, the total falls back to the number of books on
        // this page.
        Page(books, response.field("numFound")?.toIntOrNull() ?: books.size)
    }

    suspend fun open(id: String): Edition = withContext(Dispatchers.IO) {
        // An id outside the allowed pattern throws IllegalArgumentException before any request is
        // made.
        require(identifiers.matches(id))
        val url = base.newBuilder().addPathSegment("metadata").addPathSegment(id).build()
        val root = fetch(url.toString())
        val meta = root["metadata"] as? JsonObject ?: throw IOException("Missing book metadata")
        val book = Book(id, meta.field("title") ?: id, meta.field("creator"))
        // A missing files array gives an empty chapter list rather than an error.
        Edition(book, chapters(book, root["files"] as? JsonArray ?: JsonArray(emptyList())))
    }

    /**
     * Keeps only audio extensions that are not flagged private and whose path parts are non-empty
     * and not "." or "..". Files sharing an original (or name) collapse to one, preferring source
     * original and then mp3.
     */
    internal fun chapters(book: Book, files: JsonArray): List<SongInfo> = files
        .filterIsInstance<JsonObject>()
        .filter { file ->
            val name = file.field("name").orEmpty()
            (name.substringAfterLast('.', "").lowercase() in setOf("mp3", "m4a", "ogg", "opus", "flac", "wav")) &&
                file.field("private").orEmpty().lowercase() !in setOf("true", "1") &&
                name.split('/').all { it.isNotBlank() && it != "." && it != ".." }
        }
        // Original uploads first, so derived copies are dropped as duplicates
        .sortedWith(compareBy<JsonObject> { it.field("source") != "original" }
            .thenBy { !it.field("name").orEmpty().endsWith(".mp3", ignoreCase = true) })
        .distinctBy { it.field("original") ?: it.field("name") }
        // Order by the leading chapter number; files without one go last
        .sortedWith(compareBy<JsonObject> { file ->
            val track = file.field("track") ?: file.field("name").orEmpty().substringAfterLast('/')
            // Names without leading digits sort last. So do digit runs too long for Long, because
            // toLongOrNull returns null for them.
            chapterNumber.find(track)?.value?.toLongOrNull() ?: Long.MAX_VALUE
        }.thenBy { it.field("original") ?: it.field("name").orEmpty() })
        .map { file ->
            val name = file.field("name").orEmpty()
            // Each path part is added as its own segment, so slashes stay separators while other
            // characters are encoded.
            val download = base.newBuilder().addPathSegment("download").addPathSegment(book.id)
                .apply { name.split('/').forEach { addPathSegment(it) } }.build().toString()
            // "1:02:03.5" folds to ((1*60)+2)*60+3.5 = 3723.5, which truncates to 3723; unparsable
            // parts count as 0, and a missing length gives 0.
            val seconds = file.field("length")?.split(':')?.fold(0.0) { sum, part ->
                sum * 60 + (part.toDoubleOrNull() ?: 0.0)
            }?.toLong()?.coerceAtLeast(0L) ?: 0L
            SongInfo(
                source = SOURCE,
                identifier = "${book.id}/${file.field("original") ?: name}",
                songName = file.field("title") ?: name.substringAfterLast('/').substringBeforeLast('.'),
                singers = book.author,
                album = book.title,
                duration = SongInfo.formatDuration(seconds),
                durationSeconds = seconds,
                ext = name.substringAfterLast('.'),
                fileSizeBytes = file.field("size")?.toLongOrNull() ?: 0L,
                coverUrl = book.coverUrl,
                downloadUrl = download,
                downloadUrlStatus = DownloadUrlStatus(
                    ok = true,
                    finalUrl = download
                )
            )
        }

    /**
     * A null from get means no response. Non-2xx statuses and bodies that are not JSON objects
     * also throw IOException, and use closes the response.
     */
    private fun fetch(url: String): JsonObject = http.get(url)?.use {
        if (!it.isSuccessful) throw IOException("Internet Archive HTTP ${it.code}")
        Json.parseToJsonElement(it.body?.string().orEmpty()) as? JsonObject ?: throw IOException("Invalid Internet Archive response")
    } ?: throw IOException("Internet Archive unavailable")

    /**
     * Array values are joined with ", ", so several creators become one string; blank results
     * become null.
     */
    private fun JsonObject.field(name: String): String? =
        when (val value = get(name)) {
            is JsonPrimitive -> value.contentOrNull
            is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.joinToString(", ")
            else -> null
        }?.trim()?.takeIf { it.isNotEmpty() }
}
