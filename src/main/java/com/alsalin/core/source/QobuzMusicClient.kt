package com.alsalin.core.source

import com.alsalin.core.model.PathUtils
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.Crypto
import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonObject

/**
 * Qobuz catalogue API (www.qobuz.com/api.json/0.2) with the user's own `app_id` / `app_secret`
 * and, optionally, a `user_auth_token`. Streams are signed `track/getFileUrl` links in FLAC; with
 * no account (or no right to the full track) Qobuz answers with a sample, which is kept with
 * `rawData["preview"] = true`.
 */
class QobuzMusicClient(config: MusicClientConfig) : BaseMusicClient(config) {
    override val source = "QobuzMusicClient"

    private val appId: String = setting("qobuz_app_id")
    private val appSecret: String = setting("qobuz_app_secret")
    private val userToken: String = setting("user_auth_token")

    /** True when a user token is set, so streams are asked for on the user's subscription. */
    val hasAccount: Boolean get() = userToken.isNotBlank()

    private fun setting(key: String): String = config.sourceOverrides[key]?.trim().orEmpty()

    /** Every API call names the app; the user token goes along only when there is one. */
    private fun apiHeaders(withAccount: Boolean): Map<String, String> = buildMap {
        putAll(searchHeaders)
        put("X-App-Id", appId)
        if (withAccount && hasAccount) put("X-User-Auth-Token", userToken)
    }

    /** One `track/search` URL per page, up to the per-source search size; none without an app_id. */
    override fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String> {
        if (appId.isBlank()) {
            logger.error("$source >>> app_id is not set, skipping search")
            return emptyList()
        }
        return pagedSearchUrls(
            "$API/track/search", mapOf("query" to keyword, "app_id" to appId) + rule,
            searchSizePerSource, searchSizePerPage,
        )
    }

    /** Parses one search page; each streamable hit gets its stream link in parallel, bounded by the probe limit. */
    override suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress
    ) {
        val body = http.get(searchUrl, headers = apiHeaders(true))?.use { it.textOrNull() } ?: return
        val items = JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("tracks", "items"))?.objects().orEmpty()
            .filter { JsonUtil.bool(it, "streamable") != false }
        if (items.isEmpty()) return
        addParsedHits(items, results, progress) { item -> song(item)?.let { stream(it, hasAccount) } }
    }

    /** A fresh stream link for [song] by its Qobuz id, on the account when there is one. */
    override suspend fun getDownloadUrl(song: SongInfo): SongInfo? = stream(song, hasAccount)

    /** A stream asked for without the user token; Qobuz then gives only what the app may play (a sample). */
    suspend fun anonymousStream(song: SongInfo): SongInfo? = stream(song, false)

    /**
     * Signs `track/getFileUrl` (md5 of the method, the sorted parameters, the timestamp and the
     * app secret) and probes the link it returns. Null without app credentials, id or working link.
     */
    private fun stream(song: SongInfo, withAccount: Boolean): SongInfo? {
        val id = song.identifier?.takeIf { it.isNotBlank() && it.all(Char::isDigit) } ?: return null
        if (appId.isBlank() || appSecret.isBlank()) return null
        val ts = (System.currentTimeMillis() / 1000).toString()
        val sig = Crypto.md5Hex("trackgetFileUrlformat_id${FORMAT_ID}intentstreamtrack_id$id$ts$appSecret")
        val body = http.get(
            "$API/track/getFileUrl",
            params = mapOf(
                "track_id" to id,
                "format_id" to FORMAT_ID,
                "intent" to "stream",
                "request_ts" to ts,
                "request_sig" to sig,
                "app_id" to appId,
            ),
            headers = apiHeaders(withAccount),
        )?.use { it.textOrNull() } ?: return null
        val file = JsonUtil.parseObject(body) ?: return null
        val url = JsonUtil.str(file, "url")?.takeIf { it.startsWith("http") } ?: return null
        val test = audioLinkTester.testFast(url, downloadHeaders)
        if (!test.ok) return null
        val sample = JsonUtil.bool(file, "sample") == true
        return song.copy(
            rawData = song.rawData + ("preview" to sample),
            ext = test.ext ?: if (sample) "mp3" else "flac",
            fileSizeBytes = test.fileSizeBytes,
            fileSize = test.fileSize,
            // Qobuz gives kHz (44.1), SongInfo keeps Hz.
            sampleRate = JsonUtil.double_(file, "sampling_rate")?.let { (it * 1000).toInt() } ?: song.sampleRate,
            downloadUrl = test.downloadUrl,
            downloadUrlStatus = test,
            downloadHeaders = downloadHeaders,
        )
    }

    /** Maps a Qobuz track object; the version ("Remastered", "Live") joins the title in brackets. */
    private fun song(item: JsonObject): SongInfo? {
        val id = JsonUtil.str(item, "id") ?: return null
        val base = JsonUtil.str(item, "title")?.trim()?.takeIf { it.isNotBlank() } ?: return null
        val version = JsonUtil.str(item, "version")?.trim()?.takeIf { it.isNotBlank() }
        val title = if (version == null) base else "$base ($version)"
        val dur = JsonUtil.long_(item, "duration") ?: 0L
        return SongInfo(
            rawData = mapOf("search" to item),
            source = source,
            identifier = id,
            songName = PathUtils.legalizeString(title),
            singers = PathUtils.legalizeString(
                JsonUtil.extract(item, listOf("performer", "name"))
                    ?: JsonUtil.extract(item, listOf("album", "artist", "name"))
            ),
            album = PathUtils.legalizeString(JsonUtil.extract(item, listOf("album", "title"))),
            durationSeconds = dur,
            duration = SongInfo.formatDuration(dur),
            genre = JsonUtil.extract(item, listOf("album", "genre", "name")),
            coverUrl = JsonUtil.extract(item, listOf("album", "image", "large"))
                ?: JsonUtil.extract(item, listOf("album", "image", "small")),
        )
    }

    private companion object {
        const val API = "https://www.qobuz.com/api.json/0.2"

        /** Qobuz format 6: FLAC at 16 bit / 44.1 kHz. */
        const val FORMAT_ID = "6"
    }
}
