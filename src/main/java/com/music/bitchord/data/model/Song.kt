package com.music.bitchord.data.model

/**
 * One playable row of YouTube Music: a song, or a music video when [isVideo] is set.
 */
data class Song(
    val videoId: String,
    val title: String,
    /** The artist names joined for display; empty when the row names none. */
    val artist: String,
    val albumName: String? = null,
    /** The length as shown ("3:04" / "1:02:04"); null when the row shows none. */
    val durationText: String? = null,
    val thumbnailUrl: String? = null,
    /** True for a music video or an uploaded video rather than an audio track. */
    val isVideo: Boolean = false,
    /** The id of this row within its playlist; null outside a playlist or queue. */
    val setVideoId: String? = null,
)
