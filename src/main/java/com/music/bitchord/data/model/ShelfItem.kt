package com.music.bitchord.data.model

/** One row of a [HomeShelf]: playable when it has a [videoId], opening a page when it has a [browseId]. */
data class ShelfItem(
    val videoId: String?,
    val browseId: String?,
    val isVideo: Boolean,
)
