package com.alsalin.core.source

import com.alsalin.core.model.PathUtils
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.Crypto
import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Yandex Music over its Music API (api.music.yandex.net): track search, public playlists,
 * albums and profiles by link, and streams through `download-info`. The `yandex_token` setting,
 * when present, goes along as `Authorization: OAuth`; without it Yandex streams only previews.
 */
class YandexMusicClient(config: MusicClientConfig) : BaseMusicClient(config) {
    override val source = "YandexMusicClient"

    private val token: String = config.sourceOverrides["yandex_token"]?.trim().orEmpty()

    init {
        searchHeaders = searchHeaders + buildMap {
            put("X-Yandex-Music-Client", "YandexMusicAndroid/24023621")
            put("Accept-Language", "ru")
            put("User-Agent", "Yandex-Music-API")
            if (token.isNotBlank()) put("Authorization", "OAuth $token")
        }
    }

    /** /search URLs for pages 0, 1, … (Yandex counts pages from 0), enough for the per-source size. */
    override fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String> {
        val perPage = searchSizePerPage.coerceAtLeast(1)
        val pages = (searchSizePerSource + perPage - 1) / perPage
        return (0 until pages).mapNotNull { page ->
            "$API/search".toHttpUrlOrNull()?.newBuilder()?.apply {
                setQueryParameter("text", keyword)
                setQueryParameter("type", "track")
                setQueryParameter("page", page.toString())
                setQueryParameter("nocorrect", "false")
                for ((k, v) in rule) setQueryParameter(k, v)
            }?.build()?.toString()
        }
    }

    /** Parses one search page; each hit's stream is resolved in parallel, bounded by the probe limit. */
    override suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress
    ) {
        // Yandex fixes its own page size, so a page is read only while hits are still wanted, and
        // only as many of its hits are resolved as are missing.
        val wanted = searchSizePerSource - results.size
        if (wanted <= 0) return
        val items = JsonUtil.extractElement(get(searchUrl), listOf("result", "tracks", "results"))?.objects().orEmpty()
            .take(wanted)
        if (items.isEmpty()) return
        addParsedHits(items, results, progress) { item -> song(item, null)?.let { stream(it) } }
    }

    /** A fresh stream link for [song] by its Yandex id. */
    override suspend fun getDownloadUrl(song: SongInfo): SongInfo? = stream(song)

    /**
     * The tracks of a music.yandex.* link: `/users/<login>/playlists/<kind>`, `/playlists/<uuid>`
     * or `/album/<id>` (not a single track's link). Songs carry catalogue data only, with the playlist or album title as
     * `rawData["playlistTitle"]`. Any other link gives an empty list.
     */
    @Throws(InterruptedException::class)
    override fun parsePlaylist(playlistUrl: String): List<SongInfo> {
        val url = playlistUrl.trim().toHttpUrlOrNull() ?: return emptyList()
        if (!url.host.startsWith("music.yandex.")) return emptyList()
        val parts = url.pathSegments.filter { it.isNotEmpty() }
        val user = parts.indexOf("users").takeIf { it >= 0 }?.let { parts.getOrNull(it + 1) }
        val kind = parts.indexOf("playlists").takeIf { it >= 0 }?.let { parts.getOrNull(it + 1) }
        val albumId = parts.indexOf("album").takeIf { it >= 0 }?.let { parts.getOrNull(it + 1) }
        val result = when {
            user != null && kind != null -> JsonUtil.obj(get("$API/users/${enc(user)}/playlists/${enc(kind)}"), "result")
            kind != null -> JsonUtil.obj(get("$API/playlist/${enc(kind)}"), "result")
            albumId != null && albumId.all(Char::isDigit) && "track" !in parts -> JsonUtil.obj(get("$API/albums/$albumId/with-tracks"), "result")
            else -> null
        } ?: return emptyList()
        val title = JsonUtil.str(result, "title")
        // A playlist lists its tracks as {track: {...}}; an album lists per-disc arrays in volumes.
        val items = JsonUtil.array(result, "tracks")?.objects()
            ?: JsonUtil.array(result, "volumes").orEmpty().flatMap { (it as? JsonArray)?.objects().orEmpty() }
        return items.mapNotNull { song(it, title) }.distinctBy { it.identifier }
    }

    /** Links to the public playlists of the profile in [link] (`music.yandex.ru/users/<login>` or another Yandex domain). */
    fun profilePlaylistUrls(link: String): List<String> {
        val url = link.trim().toHttpUrlOrNull() ?: return emptyList()
        val parts = url.pathSegments.filter { it.isNotEmpty() }
        val at = parts.indexOf("users")
        val login = parts.getOrNull(at + 1)?.takeIf { at >= 0 } ?: return emptyList()
        val list = get("$API/users/${enc(login)}/playlists/list")?.get("result") as? JsonArray ?: return emptyList()
        // Empty playlists are left out; each link keeps the host the user gave.
        return list.objects()
            .filter { (JsonUtil.long_(it, "trackCount") ?: 1L) > 0L }
            .mapNotNull { JsonUtil.str(it, "kind") }
            .map { "https://${url.host}/users/$login/playlists/$it" }
    }

    /**
     * Resolves a stream: `download-info` lists the variants; the best MP3 (full ones before
     * previews, then by bitrate) gives an XML with host, path, ts and s, from which the
     * signed link is built. A preview link is kept with `rawData["preview"] = true`.
     */
    private fun stream(song: SongInfo): SongInfo? {
        val id = song.identifier?.substringBefore(':')?.takeIf { it.isNotBlank() && it.all(Char::isDigit) } ?: return null
        val variants = (get("$API/tracks/$id/download-info")?.get("result") as? JsonArray)?.objects().orEmpty()
            .filter { JsonUtil.str(it, "codec") == "mp3" && JsonUtil.str(it, "downloadInfoUrl") != null }
            .sortedWith(
                compareBy<JsonObject> { JsonUtil.bool(it, "preview") == true }
                    .thenByDescending { JsonUtil.long_(it, "bitrateInKbps") ?: 0L }
            )
        for (variant in variants) {
            val xml = http.get(JsonUtil.str(variant, "downloadInfoUrl")!!, headers = searchHeaders)
                ?.use { it.textOrNull() } ?: continue
            fun tag(name: String) = Regex("<$name>([^<]*)</$name>").find(xml)?.groupValues?.get(1)
            val host = tag("host") ?: continue
            val path = tag("path") ?: continue
            val ts = tag("ts") ?: continue
            val s = tag("s") ?: continue
            val sign = Crypto.md5Hex(SIGN_SALT + path.removePrefix("/") + s)
            val test = audioLinkTester.testFast("https://$host/get-mp3/$sign/$ts$path", downloadHeaders)
            if (!test.ok) continue
            return song.copy(
                rawData = song.rawData + ("preview" to (JsonUtil.bool(variant, "preview") == true)),
                ext = test.ext ?: "mp3",
                bitrate = JsonUtil.long_(variant, "bitrateInKbps")?.toInt(),
                fileSizeBytes = test.fileSizeBytes,
                fileSize = test.fileSize,
                downloadUrl = test.downloadUrl,
                downloadUrlStatus = test,
                downloadHeaders = downloadHeaders,
            )
        }
        return null
    }

    /** Maps a track (bare or wrapped as {track: {...}}); the version joins the title in brackets. */
    private fun song(item: JsonObject, playlistTitle: String?): SongInfo? {
        val track = JsonUtil.obj(item, "track") ?: item
        val id = JsonUtil.str(track, "id") ?: return null
        val base = JsonUtil.str(track, "title")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val version = JsonUtil.str(track, "version")?.trim()?.takeIf { it.isNotBlank() }
        val album = JsonUtil.array(track, "albums")?.objects()?.firstOrNull()
        val artists = JsonUtil.array(track, "artists")?.objects().orEmpty().mapNotNull { JsonUtil.str(it, "name") }
        val dur = (JsonUtil.long_(track, "durationMs") ?: 0L) / 1000
        // coverUri is host/path/%% without a scheme; %% takes the size.
        val cover = (JsonUtil.str(track, "coverUri") ?: JsonUtil.str(album, "coverUri"))
            ?.let { "https://" + it.replace("%%", "400x400") }
        return SongInfo(
            rawData = buildMap {
                put("search", track)
                if (playlistTitle != null) put("playlistTitle", playlistTitle)
            },
            source = source,
            identifier = id,
            songName = PathUtils.legalizeString(if (version == null) base else "$base ($version)"),
            singers = PathUtils.legalizeString(artists.joinToString(", ").ifBlank { null }),
            album = PathUtils.legalizeString(JsonUtil.str(album, "title")),
            genre = JsonUtil.str(album, "genre"),
            durationSeconds = dur,
            duration = SongInfo.formatDuration(dur),
            coverUrl = cover,
        )
    }

    /** The answer as an object; a body with an `error` gives null. */
    private fun get(url: String): JsonObject? =
        JsonUtil.parseObject(http.get(url, headers = searchHeaders)?.use { it.textOrNull() })
            ?.takeIf { it["error"] == null }

    private fun enc(segment: String): String = java.net.URLEncoder.encode(segment, "UTF-8").replace("+", "%20")

    private companion object {
        const val API = "https://api.music.yandex.net"

        /** The salt Yandex's players put before path and `s` when signing a get-mp3 link. */
        const val SIGN_SALT = "XGRlBW9FXlekgbPrRHuSiA"
    }
}
