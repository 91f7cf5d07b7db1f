package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.HttpClient
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

// Resolves a track's album/genre metadata for sources that don't expose it inline, by
// consulting public catalogs (Deezer, Qobuz). Calls are memoized (keyed by URL+params) so the
// many tracks of one album reuse a single album lookup.
class TrackGenreClient(
    private val deezerBase: String = "https://api.deezer.com",
    private val qobuzBase: String = "https://www.qobuz.com/api.json/0.2",
) : Closeable {
    private val http = HttpClient(retries = 1, followRedirects = true, timeoutSeconds = 6L)
    // Caches capped + cleared wholesale once they reach 256 entries.
    private val cache = ConcurrentHashMap<String, JsonObject>()
    // Circuit breaker: remember recently-failed lookups for ten minutes so a sustained catalog
    // outage doesn't re-issue a request per track that references a missing album.
    private val failures = ConcurrentHashMap<String, Long>()

    private fun get(url: String, params: Map<String, String> = emptyMap()): JsonObject? {
        // Sorting the params makes the key independent of map order; with no params the key is the
        // URL plus "{}".
        val key = url + params.toSortedMap().toString()
        cache[key]?.let { return it }
        // A missing entry counts as time zero, so only a failure within the last 600,000 ms (ten
        // minutes) blocks the request; one at 599 s ago still returns null without a call.
        if (System.currentTimeMillis() - (failures[key] ?: 0L) < 600_000L) return null // breaker open
        val parsed = http.get(url, params)?.use { resp ->
            resp.textOrNull()?.let { runCatching { JsonUtil.parseObject(it) }.getOrNull() }
        }?.takeIf { it["error"] == null } // failed → null, nothing cached (breaker armed below)
        if (parsed != null) {
            // Clearing before the insert keeps the cache at no more than 256 entries.
            if (cache.size >= 256) cache.clear()
            cache[key] = parsed
        } else {
            if (failures.size >= 256) failures.clear()
            failures[key] = System.currentTimeMillis()
        }
        return parsed
    }

    suspend fun enrich(song: SongInfo): SongInfo = try {
        enrichCatalog(song)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        song
    }

    private suspend fun enrichCatalog(song: SongInfo): SongInfo = withContext(Dispatchers.IO) {
        // The id is put into URL paths, so only these characters pass; a null or other id skips
        // enrichment.
        val id = song.identifier?.takeIf { it.matches(Regex("[A-Za-z0-9_-]+")) } ?: return@withContext song
        val inline = (song.rawData["search"] as? JsonObject)?.let { TrackGenres.merge(song, it) } ?: song
        // No request is made when both genre and tags are already filled.
        if (!inline.genre.isNullOrBlank() && !inline.tags.isNullOrBlank()) return@withContext inline
        when (song.source) {
            "DeezerMusicClient" -> {
                val track = get("$deezerBase/track/$id") ?: return@withContext inline
                // A response for a different id is ignored and the inline result kept.
                if (track["id"]?.jsonPrimitive?.contentOrNull != id) return@withContext inline
                val album = (track["album"] as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.all(Char::isDigit) && it.isNotEmpty() }
                val full = album?.let { get("$deezerBase/album/$it") }
                // Album data is merged last, so its genre overrides the track's when present; an
                // empty object leaves genre and tags as they were.
                TrackGenres.merge(TrackGenres.merge(inline, track), full ?: JsonObject(emptyMap()))
            }
            "QobuzMusicClient" -> {
                val full = get("$qobuzBase/track/get", mapOf("track_id" to id, "app_id" to "YOUR_QOBUZ_APP_ID"))
                    ?.takeIf { it["id"]?.jsonPrimitive?.contentOrNull == id }
                full?.let { TrackGenres.merge(inline, it) } ?: inline
            }
            else -> inline
        }
    }

    override fun close() = http.close()
}
