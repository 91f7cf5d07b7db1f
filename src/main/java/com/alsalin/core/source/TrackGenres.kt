package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Extraction of per-track genre/tags from a catalog API payload by shape, independent of the
// source. Covers the layouts: top-level `genre`, nested `genre.name`, `genres.data[].name`,
// `genres_list[]`, `tag_list`, and album nested inside the track. Everything is best-effort
// and null-safe.
object TrackGenres {
    /**
     * Objects, arrays, JSON null, blank text and the literal strings "null" or "NULL" all give
     * null.
     */
    private fun text(el: JsonElement?): String? =
        (el as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() && it != "null" && it != "NULL" }

    /** (genre, tags) pulled from a catalog track JSON, checking both the track and its album. */
    fun fromCatalog(item: JsonObject): Pair<String?, String?> {
        val album = item["album"] as? JsonObject
        val objectGenre = (item["genre"] as? JsonObject)?.let { text(it["name"]) }
            ?: (album?.get("genre") as? JsonObject)?.let { text(it["name"]) }
        // distinct keeps first occurrence, so track names come before album names.
        val genres = (genreNames(item) + genreNames(album)).distinct()
        val tags = (listOfNotNull(
            text(item["tag_list"]),
            text(item["tags"]),
        ) + genres).distinct().joinToString("; ")
        // Genre prefers a plain string, then genre.name, then the first listed name; empty tags
        // become null.
        return (text(item["genre"]) ?: objectGenre ?: genres.firstOrNull()) to tags.ifBlank { null }
    }

    private fun genreNames(owner: JsonObject?): List<String> {
        if (owner == null) return emptyList()
        // genres.data wins over genres_list; with neither, the list is empty.
        val data = ((owner["genres"] as? JsonObject)?.get("data") as? JsonArray)
            ?: (owner["genres_list"] as? JsonArray)
            ?: JsonArray(emptyList())
        // Entries may be objects with a name or bare strings; "Rock → Indie" yields "Rock" and
        // "Indie".
        return data.mapNotNull { v -> if (v is JsonObject) text(v["name"]) else text(v) }
            .flatMap { it.split('→', '›', '/').map(String::trim) }
            .filter(String::isNotBlank)
    }

    /** A new [SongInfo] with the genre from [item] when it has one, and tags combined with existing ones. */
    fun merge(song: SongInfo, item: JsonObject): SongInfo {
        val (g, tagText) = fromCatalog(item)
        // Existing tags come first; distinct only drops identical whole strings, so "Rock" and
        // "Rock; Pop" both stay.
        val tags = listOfNotNull(song.tags, tagText)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("; ")
            .ifBlank { null }
        // The existing genre is kept when the item gives none.
        return song.copy(genre = g ?: song.genre, tags = tags)
    }
}
