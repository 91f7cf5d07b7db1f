package com.alsalin.core.source

import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.DownloadUrlStatus
import com.alsalin.core.model.PathUtils
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Deezer's public catalogue API (api.deezer.com): track search, playlist and album search with
 * their tracks, the global chart and related-artist radio. The public API only serves 30-second
 * previews, so a Deezer track plays its preview only as a last resort; such songs carry
 * `rawData["preview"] = true`.
 */
class DeezerMusicClient(config: MusicClientConfig) : BaseMusicClient(config) {
    override val source = "DeezerMusicClient"

    /** One /search URL per page, `index` counting hits, up to the per-source search size. */
    override fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String> =
        pagedSearchUrls(
            "$API/search", mapOf("q" to keyword) + rule,
            searchSizePerSource, searchSizePerPage, offsetParam = "index",
        )

    /** Parses one search page; each hit's preview is probed in parallel, bounded by the probe limit. */
    override suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress
    ) {
        val items = data(get(searchUrl))
        if (items.isEmpty()) return
        addParsedHits(items, results, progress) { item -> playable(item) }
    }

    /** Playlists (or albums) whose title matches [query], via /search/playlist or /search/album. */
    override suspend fun searchCollections(query: String, kind: CollectionKind, limit: Int): List<MusicCollection> {
        val endpoint = if (kind == CollectionKind.ALBUM) "album" else "playlist"
        val body = text("$API/search/$endpoint", mapOf("q" to query, "limit" to limit.toString()))
        return CollectionParsing.deezerCollections(body, kind, source)
    }

    /** Every track of a playlist or album, following the `next` links page by page. */
    override suspend fun collectionTracks(collection: MusicCollection): List<SongInfo> {
        val path = if (collection.kind == CollectionKind.ALBUM) "album" else "playlist"
        val songs = mutableListOf<SongInfo>()
        var url: String? = "$API/$path/${collection.id}/tracks?limit=100"
        // At most MAX_PAGES pages of 100 are read, so a huge playlist cannot loop for long.
        var pages = 0
        while (url != null && pages++ < MAX_PAGES) {
            val (page, next) = CollectionParsing.deezerTracks(text(url), collection)
            songs += page
            url = next?.takeIf { page.isNotEmpty() }
        }
        return songs
    }

    /** The current worldwide chart (`/chart/0/tracks`), as catalogue entries without a probed link. */
    override suspend fun chartTracks(): List<SongInfo> =
        data(get("$API/chart/0/tracks", mapOf("limit" to "100")))
            .mapNotNull { song(it, null) }

    /** Resolve a stored Deezer track id to a [SongInfo] carrying a fresh, probed preview link. */
    suspend fun trackById(id: String): SongInfo? {
        if (id.isBlank() || !id.all(Char::isDigit)) return null
        return get("$API/track/$id")?.let { playable(it) }
    }

    /** A fresh preview link for [song] by its Deezer id (links expire). */
    override suspend fun getDownloadUrl(song: SongInfo): SongInfo? =
        song.identifier?.let { trackById(it) }?.copy(workDir = song.workDir)

    /** The 30-second preview of track [id], only when its link passed the probe. */
    suspend fun previewSong(id: String): SongInfo? = trackById(id)?.takeIf { it.hasValidDownloadUrl }

    /**
     * Tracks of the artists Deezer relates to [song]'s artist: the artist is found by the song's
     * own Deezer id, else by [artist] (or the song's first credited name) through /search/artist.
     * Up to ten related artists give their three top tracks each, taken round-robin.
     */
    suspend fun relatedTo(song: SongInfo, artist: String? = null, limit: Int = 30): List<SongInfo> {
        val artistId = artistIdFor(song, artist) ?: return emptyList()
        val related = data(get("$API/artist/$artistId/related", mapOf("limit" to "10")))
            .mapNotNull { JsonUtil.str(it, "id") }
        val tops = coroutineScope {
            related.map { id ->
                async(Dispatchers.IO) {
                    runCatching {
                        data(get("$API/artist/$id/top", mapOf("limit" to "3")))
                            .mapNotNull { song(it, null) }
                    }.getOrDefault(emptyList())
                }
            }.awaitAll()
        }
        // Round-robin: every related artist's best track first, then the second ones, and so on.
        val depth = tops.maxOfOrNull { it.size } ?: 0
        return (0 until depth).flatMap { i -> tops.mapNotNull { it.getOrNull(i) } }
            .distinctBy { it.identifier }
            .take(limit)
    }

    override suspend fun related(song: SongInfo): List<SongInfo> = relatedTo(song)

    private fun artistIdFor(song: SongInfo, artist: String?): String? {
        if (song.source == source) {
            song.identifier?.takeIf { it.isNotBlank() && it.all(Char::isDigit) }?.let { id ->
                JsonUtil.extract(get("$API/track/$id"), listOf("artist", "id"))?.let { return it }
            }
        }
        val name = artist?.takeIf { it.isNotBlank() }
            ?: song.singers?.split(',', '&', ';')?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        val hits = data(get("$API/search/artist", mapOf("q" to name, "limit" to "5")))
        // The first hit whose name ArtistIdentity matches wins; a search without such a hit gives no id.
        return hits.firstOrNull { ArtistIdentity.matches(SongInfo(singers = JsonUtil.str(it, "name")), name) }
            ?.let { JsonUtil.str(it, "id") }
    }

    /** A track with its preview link probed; null when the track has no working preview. */
    private fun playable(item: JsonObject): SongInfo? {
        val preview = JsonUtil.str(item, "preview")?.takeIf { it.startsWith("http") } ?: return null
        val test = audioLinkTester.testFast(preview, downloadHeaders)
        if (!test.ok) return null
        return song(item, test)
    }

    /** Maps a Deezer track object; unreadable (region-blocked) tracks give null. */
    private fun song(item: JsonObject, test: DownloadUrlStatus?): SongInfo? {
        if (JsonUtil.bool(item, "readable") == false) return null
        val id = JsonUtil.str(item, "id") ?: return null
        val title = JsonUtil.str(item, "title")?.takeIf { it.isNotBlank() } ?: return null
        // Deezer gives seconds: the catalogue length of the full track, not of the preview.
        val dur = JsonUtil.long_(item, "duration") ?: 0L
        return SongInfo(
            rawData = buildMap {
                put("search", item)
                if (test != null) put("preview", true)
            },
            source = source,
            identifier = id,
            songName = PathUtils.legalizeString(title),
            singers = PathUtils.legalizeString(JsonUtil.extract(item, listOf("artist", "name"))),
            album = PathUtils.legalizeString(JsonUtil.extract(item, listOf("album", "title"))),
            durationSeconds = dur,
            duration = SongInfo.formatDuration(dur),
            coverUrl = JsonUtil.extract(item, listOf("album", "cover_xl"))
                ?: JsonUtil.extract(item, listOf("album", "cover_big")),
            ext = test?.ext,
            fileSizeBytes = test?.fileSizeBytes ?: 0L,
            fileSize = test?.fileSize ?: "NULL",
            downloadUrl = test?.downloadUrl,
            downloadUrlStatus = test ?: DownloadUrlStatus(),
            downloadHeaders = downloadHeaders,
        )
    }

    private fun text(url: String, params: Map<String, String> = emptyMap()): String? =
        http.get(url, params = params, headers = searchHeaders)?.use { it.textOrNull() }

    /** The answer as an object; Deezer reports failures as `{"error": {...}}` with status 200, giving null. */
    private fun get(url: String, params: Map<String, String> = emptyMap()): JsonObject? =
        JsonUtil.parseObject(text(url, params))?.takeIf { it["error"] == null }

    /** The objects of the answer's `data` array. */
    private fun data(root: JsonObject?): List<JsonObject> =
        JsonUtil.extractElement(root, listOf("data"))?.objects().orEmpty()

    private companion object {
        const val API = "https://api.deezer.com"
        const val MAX_PAGES = 20
    }
}
