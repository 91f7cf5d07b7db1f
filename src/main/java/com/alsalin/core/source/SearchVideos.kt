/*
 * Searches with the video filter's params, or an empty string when it has none, and converts the
 * results into SongInfo tracks.
 */
package com.alsalin.core.source

import com.music.bitchord.data.model.SearchFilter
import com.alsalin.core.model.SongInfo

internal suspend fun YouTubeMusicClient.searchVideos(keyword: String): List<SongInfo> =
    YouTubeCatalog.videos(
        query("search", mapOf("query" to keyword, "params" to (SearchFilter.VIDEOS.params ?: "")))
    )
