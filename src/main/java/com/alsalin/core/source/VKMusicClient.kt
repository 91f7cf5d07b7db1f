package com.alsalin.core.source

import com.alsalin.core.model.PathUtils
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonObject

/**
 * VK audio search over the VK API (`api.vk.com/method/audio.search`) with the user's
 * `vk_token` setting; without a token it searches nothing. Links are MP3 files or HLS
 * playlists, probed before they are kept.
 */
class VKMusicClient(config: MusicClientConfig) : BaseMusicClient(config) {
    override val source = "VKMusicClient"

    private val token: String = config.sourceOverrides["vk_token"]?.trim().orEmpty()

    /** One audio.search URL per page, `offset` counting hits, up to the per-source search size. */
    override fun constructSearchUrls(keyword: String, rule: Map<String, String>): List<String> {
        if (token.isBlank()) {
            logger.error("$source >>> vk_token is not set, skipping search")
            return emptyList()
        }
        return pagedSearchUrls(
            "$API/audio.search",
            mapOf("q" to keyword, "access_token" to token, "v" to API_VERSION) + rule,
            searchSizePerSource, searchSizePerPage, limitParam = "count",
        )
    }

    /** Parses one search page; each link is probed in parallel, bounded by the probe limit. */
    override suspend fun searchOne(
        keyword: String,
        searchUrl: String,
        results: MutableList<SongInfo>,
        progress: SearchProgress
    ) {
        val body = http.get(searchUrl, headers = searchHeaders)?.use { it.textOrNull() } ?: return
        val root = JsonUtil.parseObject(body) ?: return
        // VK answers failures with status 200 and an error object.
        JsonUtil.obj(root, "error")?.let {
            logger.error("$source._search >>> ${JsonUtil.str(it, "error_msg")}")
            return
        }
        val items = JsonUtil.extractElement(root, listOf("response", "items"))?.objects().orEmpty()
        if (items.isEmpty()) return
        addParsedHits(items, results, progress) { item -> song(item) }
    }

    /** Maps one audio; blocked audios (empty url) and links that fail the probe give null. */
    private fun song(item: JsonObject): SongInfo? {
        val url = JsonUtil.str(item, "url")?.takeIf { it.startsWith("http") } ?: return null
        val title = JsonUtil.str(item, "title")?.takeIf { it.isNotBlank() } ?: return null
        val test = audioLinkTester.testFast(url, downloadHeaders)
        if (!test.ok) return null
        val dur = JsonUtil.long_(item, "duration") ?: 0L
        val hls = test.ext == "m3u8" || url.substringBefore('?').endsWith(".m3u8")
        return SongInfo(
            rawData = mapOf("search" to item),
            source = source,
            // An audio is named by its owner and its own id, as in "owner_id_id".
            identifier = "${JsonUtil.str(item, "owner_id")}_${JsonUtil.str(item, "id")}",
            songName = PathUtils.legalizeString(title),
            singers = PathUtils.legalizeString(JsonUtil.str(item, "artist")),
            album = PathUtils.legalizeString(JsonUtil.extract(item, listOf("album", "title"))),
            durationSeconds = dur,
            duration = SongInfo.formatDuration(dur),
            coverUrl = JsonUtil.extract(item, listOf("album", "thumb", "photo_600"))
                ?: JsonUtil.extract(item, listOf("album", "thumb", "photo_300")),
            ext = test.ext ?: "mp3",
            fileSizeBytes = test.fileSizeBytes,
            fileSize = test.fileSize,
            downloadUrl = test.downloadUrl,
            downloadUrlStatus = test,
            downloadHeaders = downloadHeaders,
            protocol = if (hls) "HLS" else "HTTP",
        )
    }

    private companion object {
        const val API = "https://api.vk.com/method"
        const val API_VERSION = "5.131"
    }
}
