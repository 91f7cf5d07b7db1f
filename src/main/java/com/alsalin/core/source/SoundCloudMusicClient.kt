/*
 * Finds SoundCloud tracks, playlists, albums, artist tracks, charts and related tracks through the
 * api-v2 endpoints, and turns track JSON into playable SongInfo records. Most entry points first
 * call ensureClientId, which returns a known client_id or scrapes one from the homepage scripts.
 * When no id is found, they return an empty list or null. constructSearchUrls builds the search
 * pages and searchOne fetches them, handing each hit to parseSong under the probeLimit semaphore.
 * searchArtist and the lookups by id reuse parseSong. parseSong fetches the full track when
 * needed, resolves its transcodings to media URLs and keeps the first one that passes the audio
 * link test.
 */
package com.alsalin.core.source

import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.PathUtils
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.AudioLinkTester
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Searches SoundCloud's v2 API with a `client_id` scraped from the site's script
 * bundles. Streams resolve through each track's `transcodings`: progressive is
 * preferred over HLS, then the highest preset.
 */
class SoundCloudMusicClient(config: MusicClientConfig) : BaseMusicClient(config) {
    override val source = "SoundCloudMusicClient"

    /**
     * The config cookie, then the `client_id` source override, win over the shared cache. The
     * cache is read once at construction, so a later scrape by another instance is not seen here.
     */
    private var clientId: String? =
        config.defaultSearchCookies["client_id"]
            ?: config.sourceOverrides["client_id"]?.takeIf { it.isNotBlank() }
            ?: cachedClientId

    init {
        // Map plus replaces equal keys, so an inherited lowercase user-agent entry is overridden,
        // and every request below sends these headers.
        searchHeaders = searchHeaders + mapOf(
            "user-agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/143.0.0.0 Safari/537.36",
        )
    }

    override suspend fun searchCollections(query: String, kind: CollectionKind, limit: Int): List<MusicCollection> {
        val id = ensureClientId() ?: return emptyList()
        // ALBUM maps to the albums endpoint; any other kind searches playlists that exclude
        // albums.
        val endpoint = if (kind == CollectionKind.ALBUM) "albums" else "playlists_without_albums"
        val body = http.get(
            "https://api-v2.soundcloud.com/search/$endpoint",
            params = mapOf(
                "q" to query,
                "client_id" to id,
                "limit" to limit.toString(),
                "app_locale" to "en",
            ),
            headers = searchHeaders,
        )?.use { it.textOrNull() }
        // When the request fails, body stays null and is still passed to the parser, because this
        // method has no early return for a missing body.
        return CollectionParsing.soundCloudCollections(body, kind, source)
    }

    override suspend fun collectionTracks(collection: MusicCollection): List<SongInfo> {
        val id = ensureClientId() ?: return emptyList()
        val body = http.get(
            "https://api-v2.soundcloud.com/playlists/${collection.id}",
            params = mapOf("client_id" to id, "representation" to "full"),
            headers = searchHeaders,
        )?.use { it.textOrNull() } ?: return emptyList()
        // The ids returned by soundCloudStubIds are fetched from /tracks and merged into the
        // result by soundCloudTracks.
        val missing = CollectionParsing.soundCloudStubIds(body)
        // Each request carries at most 30 ids, so 65 ids make three calls of 30, 30 and 5. A
        // batch's body goes to soundCloudTrackArray even when its request returned nothing.
        val extra = missing.chunked(30).flatMap { ids ->
            val extraBody = http.get(
                "https://api-v2.soundcloud.com/tracks",
                params = mapOf("ids" to ids.joinToString(","), "client_id" to id),
                headers = searchHeaders,
            )?.use { it.textOrNull() }
            CollectionParsing.soundCloudTrackArray(extraBody)
        }
        return CollectionParsing.soundCloudTracks(body, extra, collection)
    }

    override suspend fun searchArtist(name: String, progress: SearchProgress): List<SongInfo> {
        val id = ensureClientId() ?: return emptyList()
        // Resolve the artist via /search/users, then fetch the tracks of up to two
        // matching users.
        val body = http.get(
            "https://api-v2.soundcloud.com/search/users",
            params = mapOf("q" to name, "client_id" to id, "limit" to "10"),
            headers = searchHeaders,
        )?.use { it.textOrNull() }
        // A user is kept when its username or full_name passes ArtistIdentity.matches. The field
        // is wrapped as the singers of a throwaway SongInfo, and users stay in API order.
        val users = objects(JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("collection"))).filter { user ->
            listOf("username", "full_name").any { key ->
                ArtistIdentity.matches(
                    SongInfo(singers = JsonUtil.str(user, key)),
                    name
                )
            }
        }
        val songs = mutableListOf<SongInfo>()
        // Only the first two matching users are searched, and a user without an id is skipped.
        // Both append to the same songs list, so the strictLimitSearchSizePerPage cap in searchOne
        // counts tracks from both users.
        for (user in users.take(2)) {
            val userId = JsonUtil.str(user, "id") ?: continue
            val url = "https://api-v2.soundcloud.com/users/$userId/tracks".toHttpUrl()
                .newBuilder().addQueryParameter("client_id", id)
                .addQueryParameter("limit", searchSizePerSource.toString()).build()
                .toString()
            searchOne(name, url, songs, progress)
        }
        // Tracks are checked against the name again. Duplicates by identifier are dropped, keeping
        // the first, and each track gets this client's workDir.
        val matched = songs.filter { ArtistIdentity.matches(it, name) }.distinctBy { it.identifier }
            .map { it.copy(workDir = config.workDir) }
        // Nothing matched: fall back to the base implementation.
        return matched.ifEmpty { super.searchArtist(name, progress) }
    }

    /**
     * Scrape a `client_id` from SoundCloud's JavaScript bundles, unless one is already
     * known (the `client_id` default search cookie or an earlier scrape). Scripts are
     * walked last to first; a found id is shared with other instances.
     */
    private fun ensureClientId(): String? {
        clientId?.let { return it }
        // Any exception while fetching or scanning becomes null through getOrNull, so callers see
        // a missing id rather than a failure.
        val fresh = runCatching {
            val homepage = http.get("https://soundcloud.com/", headers = searchHeaders)
                ?.use { it.textOrNull() } ?: return@runCatching null
            // The src attributes are collected in page order, then reversed and cut to
            // MAX_SCRIPT_PROBES. This probes at most the last five scripts, starting with the
            // last.
            val scripts = Regex("""<script[^>]+src="([^"]+)"""")
                .findAll(homepage).map { it.groupValues[1] }.toList()
                .reversed().take(MAX_SCRIPT_PROBES)
            for (scriptUrl in scripts) {
                val script = http.get(scriptUrl, headers = searchHeaders)?.use { it.textOrNull() } ?: continue
                // Accepts client_id followed by : or = and a quoted 32-character alphanumeric
                // value. The first match ends the whole scrape.
                Regex("""client_id\s*[:=]\s*"([0-9a-zA-Z]{32})"""").find(script)
                    ?.let { return@runCatching it.groupValues[1] }
            }
            null
        }.getOrNull()
        // Only a successful scrape updates the shared cache. A failure sets this instance's field
        // to null, so the next call scrapes again.
        if (fresh != null) cachedClientId = fresh
        clientId = fresh
        return fresh
    }

    /** One /search/tracks URL per page, up to the per-source search size. */
    override fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String> {
        val id = ensureClientId() ?: run {
            logger.error("$source >>> client_id was not found on soundcloud.com, skipping search")
            return emptyList()
        }
        // coerceAtLeast(1) keeps the range step positive, because a step of 0 throws.
        val perPage = searchSizePerPage.coerceAtLeast(1)
        val base = "https://api-v2.soundcloud.com/search/tracks".toHttpUrl()
        // Offsets run from 0 up to, but not including, searchSizePerSource in page-sized steps.
        // With a size of 50 and 20 per page, the offsets are 0, 20 and 40, giving three URLs that
        // each ask for 20.
        return (0 until searchSizePerSource step perPage).map { offset ->
            base.newBuilder().apply {
                setQueryParameter("q", keyword)
                setQueryParameter("client_id", id)
                setQueryParameter("limit", perPage.toString())
                setQueryParameter("offset", offset.toString())
                setQueryParameter("linked_partitioning", "1")
                setQueryParameter("app_version", "1769771069")
                setQueryParameter("app_locale", "en")
                // Rule entries are applied last, so setQueryParameter lets them replace any
                // parameter set above.
                for ((k, v) in rule) setQueryParameter(k, v)
            }.build().toString()
        }
    }

    /** Parses every hit of one search page in parallel, bounded by the probe limit. */
    override suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress
    ) {
        val body = http.get(searchUrl, headers = searchHeaders)
            ?.use { it.textOrNull() } ?: return
        val collection = objects(JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("collection")))
        if (collection.isEmpty()) return
        // Each hit gets its own coroutine, but probeLimit caps how many parseSong calls, each
        // making its own requests, run at once. awaitAll keeps the original hit order.
        coroutineScope {
            collection.mapIndexed { index, item ->
                async {
                    probeLimit.withPermit {
                        // Progress reports the hit's position, such as 3/20, when its permit is
                        // granted, so reports can arrive out of order.
                        progress.onSourceTask(source, "${source}._search >>> ${index + 1}/${collection.size} results", index + 1, collection.size)
                        // A throwing parseSong is logged and treated as a null result, so one bad
                        // hit does not cancel the others.
                        runCatching { parseSong(item) }
                            .onFailure { logger.error("$source._parsewithofficialapiv1 >>> ${it.message}") }
                            .getOrNull()
                    }
                }
            }.awaitAll().filterNotNull()
        }.forEach { track ->
            results.add(track)
            // results may already hold tracks from earlier pages or calls, so the cap applies to
            // the list's total size. The return leaves searchOne with the remaining tracks
            // unadded.
            if (strictLimitSearchSizePerPage && results.size >= searchSizePerPage) return
        }
    }

    /** Currently trending music tracks across all genres (the v2 `/charts` endpoint). */
    override suspend fun chartTracks(): List<SongInfo> {
        val id = ensureClientId() ?: return emptyList()
        val body = http.get(
            "https://api-v2.soundcloud.com/charts",
            params = mapOf(
                "kind" to "trending",
                "genre" to "soundcloud:genres:all-music",
                "client_id" to id,
                "limit" to "100",
            ),
            headers = searchHeaders,
        )?.use { it.textOrNull() }
        // Each chart entry holds its track under a track key, and entries without an object there
        // are dropped.
        val tracks = objects(JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("collection")))
            .mapNotNull { (it["track"] as? JsonObject) }
        // The tracks are rewrapped as a collection object and serialised, so the parser used for
        // /related responses can read them.
        return CollectionParsing.soundCloudRelated(
            JsonObject(mapOf("collection" to JsonArray(tracks))).toString(), source,
        )
    }

    /** Tracks SoundCloud considers related to the given track (its /related endpoint). */
    suspend fun relatedTo(song: SongInfo, limit: Int = 30): List<SongInfo> {
        // A missing or blank identifier returns an empty list before any client_id lookup or
        // request.
        val id = song.identifier?.takeIf { it.isNotBlank() } ?: return emptyList()
        val cid = ensureClientId() ?: return emptyList()
        val body = http.get(
            "https://api-v2.soundcloud.com/tracks/$id/related",
            params = mapOf("client_id" to cid, "limit" to limit.toString()),
            headers = searchHeaders,
        )?.use { it.textOrNull() }
        return CollectionParsing.soundCloudRelated(body, source)
    }

    override suspend fun related(song: SongInfo): List<SongInfo> = relatedTo(song)

    /** A fresh stream for [song] through its stored SoundCloud track id. */
    override suspend fun getDownloadUrl(song: SongInfo): SongInfo? =
        song.identifier?.takeIf { it.isNotBlank() }?.let { trackById(it) }
            ?.let { it.copy(lyric = it.lyric ?: song.lyric, workDir = song.workDir) }

    /** Resolve a stored SoundCloud track id back to a [SongInfo]. */
    suspend fun trackById(id: String): SongInfo? =
        trackJson(id)?.let { runCatching { parseSong(it) }.getOrNull() }

    /** Artwork URL for a stored SoundCloud track id. */
    suspend fun artworkById(id: String): String? =
        trackJson(id)?.let { soundCloudTrackArtwork(it) }

    /**
     * Returns null when no client_id is known, when the request yields no body, or when the body
     * does not parse as a JSON object.
     */
    private suspend fun trackJson(id: String): JsonObject? {
        val cid = ensureClientId() ?: return null
        val body = http.get(
            "https://api-v2.soundcloud.com/tracks/$id",
            params = mapOf("client_id" to cid),
            headers = searchHeaders,
        )?.use { it.textOrNull() } ?: return null
        return runCatching { JsonUtil.parseObject(body) }.getOrNull()
    }

    /**
     * Returns null for a missing id, a failed full-track fetch, or when no transcoding yields a
     * tested audio link. Callers wrap it in runCatching to catch thrown errors.
     */
    internal fun parseSong(item: JsonObject): SongInfo? {
        val clientId = ensureClientId() ?: return null
        // A JSON string id prints with quotes and a number prints without them, so trimming quotes
        // yields the bare id either way.
        val songId = item["id"]?.toString()?.trim('"') ?: return null
        // Items without `media.transcodings` are fetched in full from /tracks/<id>.
        val track = if (objects(JsonUtil.extractElement(item, listOf("media", "transcodings"))).isNotEmpty()) item else {
            val info = http.get(
                "https://api-v2.soundcloud.com/tracks/$songId",
                params = mapOf("client_id" to clientId),
                headers = searchHeaders,
            )?.use { it.textOrNull() } ?: return null
            runCatching { JsonUtil.parseObject(info) }.getOrNull() ?: return null
        }

        // Pick the best playable transcoding: progressive before HLS, then the highest preset.
        val transcodings = objects(JsonUtil.extractElement(track, listOf("media", "transcodings"))).filter {
            JsonUtil.extract(it, listOf("format", "protocol"))?.lowercase() in PLAYABLE_PROTOCOLS
        }.sortedWith(
            compareByDescending<JsonObject> { JsonUtil.extract(it, listOf("format", "protocol"))?.lowercase() == "progressive" }
                .thenByDescending { JsonUtil.long(it, "preset") ?: 0L }
        )

        // The duration arrives in milliseconds and integer division drops the remainder, so 215999
        // becomes 215 and a missing value becomes 0.
        val totalDuration = (JsonUtil.long(track, "duration") ?: 0L) / 1000
        for (transcoding in transcodings) {
            val transcodingUrl = JsonUtil.str(transcoding, "url") ?: continue
            val protocol = JsonUtil.extract(transcoding, listOf("format", "protocol"))?.lowercase() ?: ""
            // client_id is always sent, while track_authorization is added only when the track has
            // a non-blank one.
            val params = buildMap<String, String> {
                put("client_id", clientId)
                val auth = JsonUtil.str(track, "track_authorization")
                if (!auth.isNullOrBlank()) put("track_authorization", auth)
            }
            val mediaJson = http.get(transcodingUrl, params = params, headers = searchHeaders)
                ?.use { it.textOrNull() } ?: continue
            // Each transcoding URL answers with JSON whose url field is the media link. A value
            // that does not start with http moves the loop on to the next candidate.
            val mediaUrl = runCatching { JsonUtil.str(JsonUtil.parseObject(mediaJson), "url") }
                .getOrNull()?.takeIf { it.startsWith("http") } ?: continue

            val test = audioLinkTester.testFast(mediaUrl, downloadHeaders)
            // A link that fails the fast test, or whose extension isValidAudioExt rejects, is
            // skipped. The first candidate in sorted order that passes is returned.
            if (!test.ok || !AudioLinkTester.isValidAudioExt(test.ext ?: "")) continue
            val genre = JsonUtil.str(track, "genre")
            val tags = JsonUtil.str(track, "tag_list")
            val description = JsonUtil.str(track, "description")
            return SongInfo(
                source = source,
                identifier = songId,
                songName = PathUtils.legalizeString(JsonUtil.str(track, "title")),
                singers = PathUtils.legalizeString(
                    (JsonUtil.extract(track, listOf("publisher_metadata", "artist"))
                        ?: JsonUtil.extract(track, listOf("user", "username")))
                ),
                album = PathUtils.legalizeString(JsonUtil.extract(track, listOf("publisher_metadata", "album_title"))),
                ext = test.ext ?: "",
                fileSizeBytes = test.fileSizeBytes,
                fileSize = test.fileSize,
                durationSeconds = totalDuration,
                duration = SongInfo.formatDuration(totalDuration),
                genre = genre,
                tags = tags,
                description = description,
                coverUrl = soundCloudTrackArtwork(track),
                downloadUrl = test.downloadUrl,
                downloadUrlStatus = test,
                downloadHeaders = downloadHeaders,
                protocol = if (protocol == "hls") "HLS" else "HTTP",
                rawData = mapOf("search" to track),
            )
        }
        return null
    }

    private companion object {
        /** Script bundles checked for a `client_id`, newest first. */
        const val MAX_SCRIPT_PROBES = 5

        /**
         * These are the lowercased format.protocol values that parseSong tries.
         */
        val PLAYABLE_PROTOCOLS = setOf("progressive", "hls")

        @Volatile var cachedClientId: String? = null // shared by all instances
    }
}
