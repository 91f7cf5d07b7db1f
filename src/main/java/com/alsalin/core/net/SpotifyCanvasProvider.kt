/*
 * Turns a song into a Spotify Canvas video clip, or null when any step comes up empty: no token,
 * blank title or artist, no matching track, or no canvas URL. The public load call runs on the IO
 * dispatcher, and the private helpers then make blocking calls on one shared HTTP client. The
 * query hash holder is created once per provider, so a hash it holds is reused across songs until
 * a stale answer forces a refresh.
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
 * Spotify 动态封面（Canvas）作为视频源。
 *
 *  1. **找 track。** 用 Web API 搜索（`/v1/search`，type=track）并经 [CanvasMatch] 挑出匹配曲目的 URI。
 *  2. **找 URL。** 先走 Pathfinder；若答复表明查询哈希已过期，则强制刷新哈希重试一次。
 *     Pathfinder 拿不到 URL 时降级到 spclient `canvaz-cache`（protobuf 请求），从答复中解析 canvas URL。
 *
 * auth token 由注入的 [tokenProvider] 提供；Pathfinder 与 canvaz-cache 的 base URL 可由构造参数替换。
 */
class SpotifyCanvasProvider(
    config: MusicClientConfig,
    private val tokenProvider: suspend () -> String?,
    private val pathfinderUrl: String = "https://api-partner.spotify.com/pathfinder/v2/query",
    private val canvasCacheUrl: String =
        "https://spclient.wg.spotify.com/canvaz-cache/v0/canvases",
) : ClipProvider {

    /**
     * Reported as the clip provider name and copied into each returned video spec.
     */
    override val name: String = ClipSource.SPOTIFY.label

    /**
     * One client with an 8-second timeout serves search, Pathfinder, canvaz-cache and hash
     * fetches.
     */
    private val http = HttpClient(
        logger = config.logger,
        1,
        true,
        headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
        ),
        timeoutSeconds = 8L,
    )

    /**
     * The hash holder gets a fetcher that yields the response text, or null when there is no
     * response.
     */
    private val hashes = SpotifyCanvasQuery.QueryHashes { url ->
        http.get(url)?.use { it.textOrNull() }
    }

    override suspend fun load(song: SongInfo): ClipSpec.Video? = withContext(Dispatchers.IO) {
        // 无 token 直接放弃。
        val token = tokenProvider()?.trim()?.takeIf { it.isNotEmpty() } ?: return@withContext null

        val title = CanvasMatch.cleanTitle(song.songName)
        // Null singers become empty, which the blank check below rejects.
        val artist = song.singers.orEmpty()
        if (title.isBlank() || artist.isBlank()) return@withContext null

        // The cleaned title, not the raw song name, is used both in the search query and in
        // matching.
        val uri = searchTrack(title, artist, song.album, token) ?: return@withContext null
        val videoUrl = fetchCanvas(uri, token) ?: return@withContext null

        ClipSpec.Video(
            url = videoUrl,
            provider = name,
            coverUrl = song.coverUrl,
            headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
            ),
            source = ClipSource.SPOTIFY,
        )
    }

    // ----- Web API 搜索：找匹配 track 的 URI -----

    private fun searchTrack(title: String, artist: String, album: String?, token: String): String? {
        // A null album is dropped, so title "Song" and artist "A" give the query "Song A".
        val query = listOfNotNull(title, artist, album).joinToString(" ")
        val body = http.get(
            url = "https://api.spotify.com/v1/search",
            params = mapOf("q" to query, "type" to "track", "limit" to "10"),
            headers = authHeaders(token),
        )?.use { it.textOrNull() } ?: return null

        // Non-JSON bodies or a missing tracks.items array end the search with null.
        val items = ((JsonUtil.parseObject(body)
            ?.get("tracks") as? JsonObject)?.get("items") as? JsonArray) ?: return null

        // Only the first ten results are scanned in order, and the first one CanvasMatch accepts
        // decides the result.
        for (el in items) {
            val track = el as? JsonObject ?: continue
            val gotTitle = JsonUtil.str(track, "name") ?: continue
            val gotArtists = (track["artists"] as? JsonArray)
                ?.mapNotNull { artistEl -> (artistEl as? JsonObject)?.let { JsonUtil.str(it, "name") } }
                ?: emptyList()
            // The album name may be null when the album object is absent; CanvasMatch receives it
            // as is.
            val gotAlbum = JsonUtil.str(track["album"] as? JsonObject, "name")
            if (CanvasMatch.matches(gotTitle, gotArtists, title, artist, album, gotAlbum)) {
                return JsonUtil.str(track, "uri")
            }
        }
        return null
    }

    // ----- canvas：先 Pathfinder（带自愈），再 spclient canvaz-cache -----

    private fun fetchCanvas(uri: String, token: String): String? {
        // This makes at most two Pathfinder requests, and the second happens only when the first
        // failure is flagged as a stale hash.
        var answer = canvasVideoViaPathfinder(uri, token, refresh = false)
        if (answer is SpotifyCanvasQuery.Answer.Failed && answer.staleHash) {
            answer = canvasVideoViaPathfinder(uri, token, refresh = true)
        }
        // Pathfinder 给出 URL 就用它，否则降级 canvaz-cache。
        if (answer is SpotifyCanvasQuery.Answer.Found) return answer.url
        // This fallback runs whenever Pathfinder did not return Found, including after the retry.
        return canvazCacheVideoUrl(uri, token)
    }

    private fun canvasVideoViaPathfinder(
        uri: String,
        token: String,
        refresh: Boolean,
    ): SpotifyCanvasQuery.Answer {
        // With refresh set to true the holder supplies a fresh hash, which is what makes the retry
        // useful.
        val hash = hashes.canvasHash(refresh)
        val resp = http.postJson(
            url = pathfinderUrl,
            json = SpotifyCanvasQuery.requestBody(uri, hash),
            headers = authHeaders(token) + mapOf(
                "App-platform" to "WebPlayer",
                "Accept" to "application/json",
                "Accept-Language" to "en",
            ),
        ) ?: return SpotifyCanvasQuery.Answer.Failed("http")

        // A missing response or an unreadable body both map to the same "http" failure, which
        // never triggers the stale-hash retry.
        val body = resp.use { it.textOrNull() }
        return if (body == null) SpotifyCanvasQuery.Answer.Failed("http")
        else SpotifyCanvasQuery.parse(body)
    }

    // ----- spclient canvaz-cache：Pathfinder 拿不到 URL 时的降级 -----

    private fun canvazCacheVideoUrl(uri: String, token: String): String? {
        // Map plus lets later entries win, so the iOS User-Agent here replaces the browser one
        // from authHeaders.
        val resp = http.postBytes(
            url = canvasCacheUrl,
            bytes = SpotifyCanvasQuery.canvasCacheRequest(uri),
            contentType = "application/protobuf",
            headers = authHeaders(token) + mapOf(
                "Accept" to "application/protobuf",
                "Accept-Language" to "en",
                "User-Agent" to "Spotify/9.0.34.593 iOS/18.4 (iPhone15,3)",
            ),
        ) ?: return null

        // 非 2xx（如 404）直接视为无 Canvas。
        val bytes = resp.use { r ->
            if (!r.isSuccessful) null else r.body?.bytes()
        } ?: return null

        // Returns null when the bytes hold no canvas URL.
        return SpotifyCanvasQuery.canvasCacheUrl(bytes)
    }

    /**
     * Every authenticated request starts from these two headers, and callers may override the
     * User-Agent.
     */
    private fun authHeaders(token: String): Map<String, String> = mapOf(
        "Authorization" to "Bearer $token",
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36",
    )
}
