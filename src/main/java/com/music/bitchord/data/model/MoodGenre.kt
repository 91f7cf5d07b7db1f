package com.music.bitchord.data.model

/** One tile of the mood/genre grid. */
data class MoodGenre(
    val title: String,
    val browseId: String,
    /** The params sent with the `browse` request for this tile. */
    val params: String?,
    /** The tile's artwork; null when it has none. */
    val thumbnailUrl: String? = null,
    /** The tile's stripe colour; null when it has none. */
    val stripeColor: Long? = null,
)
