package com.music.bitchord.data.model

/** A search or shelf row that opens a browse page (artist, album or playlist) rather than playing. */
data class BrowseItem(
    val browseId: String,
    val title: String,
    /** The second line as shown (type, artist, year…); null when the row has none. */
    val subtitle: String?,
    val thumbnailUrl: String?,
    val type: BrowseType,
)
