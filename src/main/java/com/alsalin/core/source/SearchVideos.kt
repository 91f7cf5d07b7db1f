package com.alsalin.core.source

import com.music.bitchord.data.model.SearchFilter
import com.alsalin.core.model.SongInfo
import java.io.IOException

internal suspend fun YouTubeMusicClient.searchVideos(keyword: String): List<SongInfo> =
    try {
        YouTubeCatalog.videos(
            query("search", mapOf("query" to keyword, "params" to (SearchFilter.VIDEOS.params ?: "")))
        )
    } catch (e: IOException) {
        emptyList()
    }
