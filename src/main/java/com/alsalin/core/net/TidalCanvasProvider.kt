/*
 * Looks up a looping Tidal album video for a song. It cleans the title and requires a real artist,
 * then searches Tidal tracks. It takes the first hit whose album has a video cover and whose names
 * CanvasMatch accepts, and builds two MP4 URLs from that cover id. Each missing piece along the
 * way returns null. The work runs on the IO dispatcher.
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
 * Tidal video covers: searches the track, and when its album has a `videoCover` returns the
 * looping cover video (1280 px, 640 px as the fallback).
 *
 * @param token Tidal client token sent as `x-tidal-token`; none is sent when blank.
 */
class TidalCanvasProvider(
    private val config: MusicClientConfig,
    private val token: String = "",
    private val countryCode: String = "US",
) : ClipProvider {
    override val name: String = ClipSource.TIDAL.label

    private val http = HttpClient(config.logger, retries = 1, timeoutSeconds = 8L)

    override suspend fun load(song: SongInfo): ClipSpec.Video? = withContext(Dispatchers.IO) {
        val title = CanvasMatch.cleanTitle(song.songName)
        // The "NULL" placeholder counts as no artist, which returns null before any request is
        // made.
        val artist = song.singers?.takeIf { it != "NULL" }.orEmpty()
        if (title.isBlank() || artist.isBlank()) return@withContext null
        val body = http.get(
            "https://api.tidal.com/v1/search/tracks",
            params = mapOf("query" to "$artist $title", "limit" to "10", "countryCode" to countryCode),
            headers = if (token.isBlank()) emptyMap() else mapOf("x-tidal-token" to token),
        )?.use { it.textOrNull() } ?: return@withContext null
        val items = JsonUtil.array(JsonUtil.parseObject(body), "items") ?: return@withContext null
        // Hits are checked in search order. A track that matches but has no videoCover is passed
        // over for a later one.
        val video = items.filterIsInstance<JsonObject>().firstNotNullOfOrNull { track ->
            val artists = (track["artists"] as? JsonArray)?.mapNotNull { JsonUtil.str(it as? JsonObject, "name") }.orEmpty()
            val album = JsonUtil.obj(track, "album")
            JsonUtil.str(album, "videoCover")?.takeIf {
                // Both the song's album and the hit's album title go to the matcher along with the
                // title and artists.
                it.isNotBlank() && CanvasMatch.matches(JsonUtil.str(track, "title"), artists, title, artist, song.album, JsonUtil.str(album, "title"))
            }
        } ?: return@withContext null
        // The cover id "a-b-c" names the folder path "a/b/c".
        val base = "https://resources.tidal.com/videos/${video.replace('-', '/')}"
        // The 1280 px file is tried first, and the 640 px file from the same folder is the
        // fallback.
        ClipSpec.Video(
            url = "$base/1280x1280.mp4",
            provider = name,
            coverUrl = song.coverUrl,
            source = ClipSource.TIDAL,
            fallbackUrl = "$base/640x640.mp4",
        )
    }
}
