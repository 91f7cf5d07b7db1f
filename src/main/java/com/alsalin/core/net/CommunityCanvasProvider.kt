/*
 * Finds a community-supplied video clip for a song by matching its cleaned title and artist
 * against a shared JSON manifest. The album is compared only when both the entry and the song have
 * one. load runs on the IO dispatcher and asks manifest() for entries from a cache held in the
 * companion object, refetched under a lock on the companion. The first matching entry becomes a
 * Video carrying the song's cover and the same User-Agent used for the manifest fetch.
 */
package com.alsalin.core.net

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Клипы из общего манифеста сообщества. Поиск по нормализованным artist+title,
 * опциональная проверка альбома.
 */
class CommunityCanvasProvider(
    private val config: MusicClientConfig,
    private val manifestUrl: String = MANIFEST,
) : ClipProvider {
    override val name: String = ClipSource.COMMUNITY.label

    private val http = HttpClient(config.logger, retries = 1, headers = mapOf("User-Agent" to USER_AGENT), timeoutSeconds = 8L)

    override suspend fun load(song: SongInfo): ClipSpec.Video? = withContext(Dispatchers.IO) {
        val title = CanvasMatch.cleanTitle(song.songName)
        val artist = song.singers.orEmpty()
        if (title.isBlank() || artist.isBlank()) return@withContext null
        val items = manifest() ?: return@withContext null
        val album = song.album
        // firstOrNull makes manifest order decide between several matching entries; a blank entry
        // album or a missing song album passes the album check.
        val hit = items.firstOrNull {
            CanvasMatch.contains(it.artist, artist) &&
            (it.album.isBlank() || album.isNullOrBlank() || CanvasMatch.normalize(it.album) == CanvasMatch.normalize(album)) &&
            CanvasMatch.contains(it.song, title)
        } ?: return@withContext null
        ClipSpec.Video(hit.url, name, song.coverUrl,
            mapOf("User-Agent" to USER_AGENT), ClipSource.COMMUNITY)
    }

    /** Кэшированный манифест с TTL 30 мин; при пустом или неудачном ответе остаётся прежний кэш. */
    private fun manifest(): List<Entry>? = synchronized(Companion) {
        val now = System.currentTimeMillis()
        // The cache is served only while non-empty, so an empty cache causes a fetch on every call
        // regardless of fetchedAtMs.
        if (entries.isNotEmpty() && now - fetchedAtMs < TTL_MS) return entries
        // A failed request or unreadable body still stamps the fetch time and returns whatever
        // entries were cached before.
        val body = http.get(manifestUrl)?.use { it.textOrNull() } ?: run {
            fetchedAtMs = now
            return entries.ifEmpty { null }
        }
        val parsed = runCatching {
            // A missing or non-array "items" yields an empty list, which at the check below keeps
            // the previous cache instead of wiping it.
            val arr = JsonUtil.parseObject(body)?.get("items") as? JsonArray ?: return@runCatching emptyList()
            arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val song = JsonUtil.str(o, "song") ?: return@mapNotNull null
                val art = JsonUtil.str(o, "artist") ?: return@mapNotNull null
                // Items without song, artist or url are dropped; album defaults to empty, which
                // matches any album.
                Entry(song, art, JsonUtil.str(o, "album").orEmpty(), JsonUtil.str(o, "url") ?: return@mapNotNull null)
            }
        }.getOrDefault(emptyList())
        if (parsed.isNotEmpty()) entries = parsed
        fetchedAtMs = now
        return entries.ifEmpty { null }
    }

    private data class Entry(val song: String, val artist: String, val album: String, val url: String)

    companion object {
        private const val MANIFEST = "https://canvas-manifest.example/canvas.json"
        private const val TTL_MS = 30L * 60 * 1000
        private const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
        /**
         * Held in the companion, so every instance shares one cache whatever its manifestUrl.
         */
        @Volatile private var entries: List<Entry> = emptyList()
        @Volatile private var fetchedAtMs: Long = 0

        /** Сбросить кэш манифеста. */
        internal fun clearCache() { entries = emptyList(); fetchedAtMs = 0 }
    }
}
