package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import com.music.bitchord.data.model.Song
import com.obdenix.innertubex.InnerTube
import com.obdenix.innertubex.models.YouTubeClient
import com.obdenix.innertubex.playerWithTvBearerSessionBound
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * YouTube Music through its InnerTube web API (`music.youtube.com/youtubei/v1/…`, the WEB_REMIX
 * client): search, album and playlist pages, the radio queue of a track, and link import.
 * Responses are read by [YouTubeCatalog]. A track's audio comes from the `player` endpoint (the TV
 * client with the signed-in account, else ANDROID_VR; direct stream URLs), else from
 * [YouTubeAudioResolver]'s mp3 converters.
 */
class YouTubeMusicClient(config: MusicClientConfig) : BaseMusicClient(config) {
    override val source = SOURCE

    /** Created on first conversion; cnv.cx is tried first only when the config asks for it. */
    private val converter = lazy { YouTubeAudioResolver(y2mateEnabled = config.youtubeConverter) }

    /** The InnerTube session of the signed-in TV player; created on first use. */
    private val innerTube = lazy { InnerTube() }

    init {
        searchHeaders = searchHeaders + mapOf(
            "User-Agent" to WEB_USER_AGENT,
            "Origin" to "https://music.youtube.com",
            "Referer" to "https://music.youtube.com/",
            "X-YouTube-Client-Name" to WEB_REMIX_ID,
            "X-YouTube-Client-Version" to WEB_REMIX_VERSION,
        )
    }

    /**
     * A playable audio stream of one track. [converted] marks an mp3 made by a converter site,
     * whose length is taken from the track ([durationMs] 0 when unknown).
     */
    data class AudioStream(
        val url: String,
        val extension: String,
        val headers: Map<String, String> = emptyMap(),
        val durationMs: Long = 0L,
        val converted: Boolean = false,
    )

    /**
     * Posts [params] (blank values left out) with the WEB_REMIX context to the InnerTube
     * [endpoint] (`search`, `browse`, `next`) and returns the parsed answer.
     *
     * @throws IOException when the request fails or the answer is not a JSON object.
     */
    internal suspend fun query(endpoint: String, params: Map<String, String>): JsonObject {
        val body = JsonObject(
            mapOf("context" to WEB_REMIX_CONTEXT) +
                params.filterValues { it.isNotBlank() }.mapValues { JsonPrimitive(it.value) }
        )
        return post("$API/$endpoint?prettyPrint=false", body, searchHeaders, endpoint)
    }

    private suspend fun post(url: String, body: JsonObject, headers: Map<String, String>, tag: String): JsonObject =
        withContext(Dispatchers.IO) {
            val text = http.postJson(url, body.toString(), headers, "$source.$tag")?.use { it.textOrNull() }
            JsonUtil.parseObject(text) ?: throw IOException("YouTube Music: нет ответа ($tag)")
        }

    /** One InnerTube search per keyword; the keyword goes in the request body. */
    override fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String> =
        listOf("$API/search")

    /** The tracks and videos of the unfiltered search page, up to the per-source size. */
    override suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress,
    ) {
        val found = YouTubeCatalog.videos(query("search", mapOf("query" to keyword))).take(searchSizePerSource)
        progress.onSourceTask(source, "$source._search >>> ${found.size}/${found.size} results", found.size, found.size)
        results += found
    }

    /** Tracks are resolved to audio only when played, so any track with a video id counts. */
    override fun acceptsSearchResult(song: SongInfo): Boolean = watchUrl(song) != null

    /** Songs only (the search's songs filter), without music videos. */
    override suspend fun searchSongs(keyword: String): List<SongInfo> =
        YouTubeCatalog.songs(query("search", mapOf("query" to keyword, "params" to SONGS_PARAMS)))
            .take(searchSizePerSource)

    override suspend fun searchCollections(query: String, kind: CollectionKind, limit: Int): List<MusicCollection> {
        val params = if (kind == CollectionKind.ALBUM) ALBUMS_PARAMS else PLAYLISTS_PARAMS
        return YouTubeCatalog.collections(this.query("search", mapOf("query" to query, "params" to params)), kind)
            .take(limit)
    }

    /** The tracks of an album or playlist page; album rows take the album's title and cover. */
    override suspend fun collectionTracks(collection: MusicCollection): List<SongInfo> {
        val tracks = browseTracks(query("browse", mapOf("browseId" to browseId(collection.id))))
        if (collection.kind != CollectionKind.ALBUM) return tracks
        return tracks.map { it.copy(album = it.album ?: collection.title, coverUrl = it.coverUrl ?: collection.coverUrl) }
    }

    /**
     * Title and tracks of the playlist [playlistId] (the `list` of a link). A radio mix (`RD…`)
     * has no page and is read from its queue.
     */
    suspend fun resolvePlaylist(playlistId: String): Pair<String, List<SongInfo>> {
        if (playlistId.startsWith("RD")) {
            val root = query("next", mapOf("playlistId" to playlistId))
            val title = (find(root, "playlistPanelRenderer")?.get("title") as? JsonPrimitive)?.content
            return (title ?: "Микс") to YouTubeCatalog.radio(root)
        }
        val root = query("browse", mapOf("browseId" to browseId(playlistId)))
        val header = HEADERS.firstNotNullOfOrNull { find(root, it) }
        val title = JsonUtil.extract(header, listOf("title", "runs", 0, "text")) ?: playlistId
        return title to browseTracks(root)
    }

    /** The tracks of a browse page [root] and of up to [MAX_PAGES] continuation pages of its track list. */
    private suspend fun browseTracks(root: JsonObject): List<SongInfo> {
        val tracks = YouTubeCatalog.browse(root).toMutableList()
        var page = root
        repeat(MAX_PAGES) {
            val token = continuation(page) ?: return tracks
            page = query("browse", mapOf("continuation" to token))
            tracks += YouTubeCatalog.browse(page)
        }
        return tracks
    }

    /** The track a YouTube or YouTube Music link points to, or null when it names none. */
    suspend fun resolve(link: String): SongInfo? {
        val id = videoId(link) ?: return null
        YouTubeCatalog.radio(query("next", mapOf("videoId" to id))).firstOrNull { it.identifier == id }
            ?.let { return it }
        // Without a queue, the player's video details describe the track.
        val details = JsonUtil.extractElement(player(id), listOf("videoDetails")) as? JsonObject ?: return null
        val seconds = JsonUtil.long(details, "lengthSeconds") ?: 0L
        return YouTubeCatalog.track(
            Song(
                videoId = id,
                title = JsonUtil.str(details, "title") ?: return null,
                artist = JsonUtil.str(details, "author").orEmpty(),
                durationText = if (seconds > 0) "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60) else null,
                thumbnailUrl = JsonUtil.extract(details, listOf("thumbnail", "thumbnails", -1, "url")),
            )
        )
    }

    override suspend fun related(song: SongInfo): List<SongInfo> = relatedTo(song)

    /** The radio queue YouTube Music plays after [song], without the song itself. */
    suspend fun relatedTo(song: SongInfo, limit: Int = 30): List<SongInfo> {
        val id = watchUrl(song)?.substringAfterLast('=') ?: return emptyList()
        return YouTubeCatalog.radio(query("next", mapOf("videoId" to id, "playlistId" to "RDAMVM$id")))
            .filter { it.identifier != id }
            .take(limit)
    }

    /**
     * The audio of [song]: with a signed-in account, the best direct stream of the TV player;
     * else of the ANDROID_VR player; else (when [allowConversion]) an mp3 from the converter
     * sites, which may take up to a minute.
     *
     * @throws IOException when none gives a stream.
     */
    suspend fun resolveAudio(song: SongInfo, allowConversion: Boolean = true): AudioStream {
        val id = watchUrl(song)?.substringAfterLast('=')
            ?: throw IOException("Трек не из YouTube Music")
        (logged("account", id) { accountStream(id) } ?: logged("player", id) { playerStream(id) })
            ?.let { return it }
        if (allowConversion) {
            converter.value.resolve(id)?.let { url ->
                return AudioStream(url, "mp3", emptyMap(), song.durationSeconds * 1000, converted = true)
            }
        }
        throw IOException("Не удалось получить аудио YouTube Music")
    }

    /** [lookup]'s stream, or null (logged) when it fails; cancellation is passed on. */
    private suspend fun logged(name: String, id: String, lookup: suspend () -> AudioStream?): AudioStream? = try {
        lookup()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.error("$source.$name >>> $id (Error: ${e.message})")
        null
    }

    /** The `player` answer for [videoId], asked as the ANDROID_VR client. */
    private suspend fun player(videoId: String): JsonObject {
        val body = JsonObject(
            mapOf(
                "context" to ANDROID_VR_CONTEXT,
                "videoId" to JsonPrimitive(videoId),
                "contentCheckOk" to JsonPrimitive(true),
                "racyCheckOk" to JsonPrimitive(true),
            )
        )
        return post(PLAYER_URL, body, ANDROID_VR_HEADERS, "player")
    }

    private suspend fun playerStream(videoId: String): AudioStream? = bestAudio(player(videoId), ANDROID_VR_USER_AGENT)

    /**
     * The TV player's answer for the account of `youtube_oauth_*` in the config's source
     * overrides, through the InnerTube session; null without a complete account.
     */
    private suspend fun accountStream(videoId: String): AudioStream? {
        val token = accountToken() ?: return null
        val text = innerTube.value.run {
            playerWithTvBearerSessionBound(token, TV_CLIENT, sessionSnapshot(), videoId, null)
        }
        return bestAudio(JsonUtil.parseObject(text) ?: return null, TV_CLIENT.userAgent)
    }

    /** An access token refreshed from the stored refresh token, reused until it expires. */
    private suspend fun accountToken(): String? {
        val overrides = config.sourceOverrides
        val refresh = overrides["youtube_oauth_refresh_token"]?.takeIf { it.isNotBlank() } ?: return null
        val credentials = YouTubeOAuthCredentials(
            overrides["youtube_oauth_client_id"].orEmpty(), overrides["youtube_oauth_client_secret"].orEmpty(),
        )
        if (!credentials.isComplete) return null
        ACCESS_TOKENS[refresh]?.takeIf { it.second > System.currentTimeMillis() }?.let { return it.first }
        val result = YouTubeOAuth(credentials).use { it.refresh(refresh) }
        if (result !is YouTubeTokenResult.Success) return null
        ACCESS_TOKENS[refresh] = result.accessToken to result.expiresAtMillis()
        return result.accessToken
    }

    /** Audio-only formats with a plain URL of a playable answer; m4a before webm, then the highest bitrate. */
    private fun bestAudio(root: JsonObject, userAgent: String): AudioStream? {
        if (JsonUtil.extract(root, listOf("playabilityStatus", "status")) != "OK") return null
        val best = (JsonUtil.extractElement(root, listOf("streamingData", "adaptiveFormats")) as? JsonArray)
            .orEmpty().mapNotNull { it as? JsonObject }
            .filter { JsonUtil.str(it, "mimeType").orEmpty().startsWith("audio/") && !JsonUtil.str(it, "url").isNullOrBlank() }
            .maxWithOrNull(
                compareBy<JsonObject> { JsonUtil.str(it, "mimeType").orEmpty().startsWith("audio/mp4") }
                    .thenBy { JsonUtil.long(it, "bitrate") ?: 0L }
            ) ?: return null
        val mp4 = JsonUtil.str(best, "mimeType").orEmpty().startsWith("audio/mp4")
        val durationMs = JsonUtil.long(best, "approxDurationMs")
            ?: JsonUtil.extract(root, listOf("videoDetails", "lengthSeconds"))?.toLongOrNull()?.times(1000)
            ?: 0L
        return AudioStream(
            url = JsonUtil.str(best, "url")!!,
            extension = if (mp4) "m4a" else "webm",
            headers = mapOf("User-Agent" to userAgent),
            durationMs = durationMs,
        )
    }

    override fun close() {
        super.close()
        if (converter.isInitialized()) converter.value.close()
        if (innerTube.isInitialized()) innerTube.value.httpClient.close()
    }

    companion object {
        private const val SOURCE = "YouTubeMusicClient"
        private const val API = "https://music.youtube.com/youtubei/v1"
        private const val PLAYER_URL = "https://www.youtube.com/youtubei/v1/player?prettyPrint=false"

        private const val WEB_REMIX_ID = "67"
        private const val WEB_REMIX_VERSION = "1.20250310.01.00"
        private const val WEB_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/134.0.0.0 Safari/537.36"
        private val WEB_REMIX_CONTEXT = context(
            "clientName" to "WEB_REMIX", "clientVersion" to WEB_REMIX_VERSION, "hl" to "en", "gl" to "US",
        )

        /** The TV client that account (device-code) tokens are issued for. */
        private val TV_CLIENT = YouTubeClient(
            "TVHTML5", "7.20250312.16.00", "7", "Mozilla/5.0 (ChromiumStylePlatform) Cobalt/Version",
        )

        /** Refresh token → access token and the time it stops being used. */
        private val ACCESS_TOKENS = ConcurrentHashMap<String, Pair<String, Long>>()

        private const val ANDROID_VR_VERSION = "1.65.10"
        private const val ANDROID_VR_USER_AGENT =
            "com.google.android.apps.youtube.vr.oculus/$ANDROID_VR_VERSION (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip"
        private val ANDROID_VR_CONTEXT = context(
            "clientName" to "ANDROID_VR", "clientVersion" to ANDROID_VR_VERSION, "deviceMake" to "Oculus",
            "deviceModel" to "Quest 3", "androidSdkVersion" to 32, "osName" to "Android", "osVersion" to "12L",
            "userAgent" to ANDROID_VR_USER_AGENT, "hl" to "en", "gl" to "US",
        )
        private val ANDROID_VR_HEADERS = mapOf(
            "User-Agent" to ANDROID_VR_USER_AGENT,
            "X-YouTube-Client-Name" to "28",
            "X-YouTube-Client-Version" to ANDROID_VR_VERSION,
            "Origin" to "https://www.youtube.com",
        )

        /** `params` of the search's songs, albums and featured playlists filters. */
        private const val SONGS_PARAMS = "EgWKAQIIAWoMEA4QChADEAQQCRAF"
        private const val ALBUMS_PARAMS = "EgWKAQIYAWoMEA4QChADEAQQCRAF"
        private const val PLAYLISTS_PARAMS = "EgeKAQQoADgBagwQDhAKEAMQBBAJEAU%3D"

        /** Renderers that carry a playlist or album page's title. */
        private val HEADERS = listOf(
            "musicResponsiveHeaderRenderer", "musicDetailHeaderRenderer", "musicEditablePlaylistDetailHeaderRenderer",
        )

        /** Continuation pages read after a playlist's first page (100 tracks each). */
        private const val MAX_PAGES = 20

        private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")
        private val PLAYLIST_ID = Regex("[A-Za-z0-9_-]{12,}")
        private val PATH_KINDS = setOf("shorts", "embed", "live", "v")

        private fun context(vararg fields: Pair<String, Any>): JsonObject = JsonObject(
            mapOf("client" to JsonObject(fields.associate { (k, v) ->
                k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString())
            }))
        )

        /** A browse id for a playlist or album id; bare playlist ids get the `VL` page prefix. */
        private fun browseId(id: String): String =
            if (id.startsWith("VL") || id.startsWith("MPRE")) id else "VL$id"

        /** The continuation token of a page's track list (a playlist shelf or an appended page), or null. */
        private fun continuation(page: JsonObject): String? {
            val list = find(page, "musicPlaylistShelfRenderer") ?: find(page, "appendContinuationItemsAction")
                ?: find(page, "musicPlaylistShelfContinuation") ?: return null
            return JsonUtil.str(find(list, "continuationCommand"), "token")
                ?: JsonUtil.str(find(list, "nextContinuationData"), "continuation")
        }

        /** The first object under [key] anywhere in [element], depth first. */
        private fun find(element: JsonElement?, key: String): JsonObject? = when (element) {
            is JsonObject -> element[key] as? JsonObject ?: element.values.firstNotNullOfOrNull { find(it, key) }
            is JsonArray -> element.firstNotNullOfOrNull { find(it, key) }
            else -> null
        }

        /** The https link of a YouTube host ("youtu.be", "youtube.com" and its subdomains) in [text]. */
        private fun youtubeUrl(text: String) = text.trim().let { if ("://" in it) it else "https://$it" }
            .toHttpUrlOrNull()
            ?.takeIf { url ->
                val host = url.host.lowercase()
                host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
            }

        /** The video id of a YouTube or YouTube Music link, or null for any other text. */
        fun videoId(link: String): String? {
            val url = youtubeUrl(link) ?: return null
            val segments = url.pathSegments.filter { it.isNotEmpty() }
            val id = when {
                url.host.equals("youtu.be", true) -> segments.firstOrNull()
                else -> url.queryParameter("v")
                    ?: segments.takeIf { it.size >= 2 && it[0] in PATH_KINDS }?.get(1)
            }
            return id?.takeIf { VIDEO_ID.matches(it) }
        }

        /** The playlist id (`list=`) of a YouTube or YouTube Music link, or null. */
        fun playlistId(link: String): String? =
            youtubeUrl(link)?.queryParameter("list")?.takeIf { PLAYLIST_ID.matches(it) }

        /** The YouTube Music watch page of a track from this source, or null when it has no video id. */
        fun watchUrl(song: SongInfo): String? {
            if (song.source != SOURCE) return null
            val id = song.identifier?.takeIf { VIDEO_ID.matches(it) } ?: return null
            return "https://music.youtube.com/watch?v=$id"
        }

        /** The YouTube Music search page for [query], for the in-app catalogue. */
        fun catalogUrl(query: String): String =
            "https://music.youtube.com/search?q=" + URLEncoder.encode(query.trim(), "UTF-8")
    }
}
