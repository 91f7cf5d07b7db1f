package com.music.bitchord.data.model

/** A playlist of the user's, with its browse id derived from the playlist id. */
data class UserPlaylist(
    val playlistId: String,
    val title: String,
    val subtitle: String,
    val thumbnailUrl: String?,
) {
    /**
     * Built on each read: playlistId "abc" gives "VLabc".
     */
    val browseId: String get() = "VL$playlistId"
}
