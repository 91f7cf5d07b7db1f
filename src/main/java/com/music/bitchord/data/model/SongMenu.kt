package com.music.bitchord.data.model

/** Like status and library toggle tokens of a song's menu. */
data class SongMenu(
    val likeStatus: LikeStatus?,
    val inLibrary: Boolean,
    val addToLibraryToken: String?,
    val removeFromLibraryToken: String?,
)
