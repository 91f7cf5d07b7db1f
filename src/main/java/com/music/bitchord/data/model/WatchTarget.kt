/*
 * Serializable value holding a required playlistId with optional videoId and params.
 */
package com.music.bitchord.data.model

import kotlinx.serialization.Serializable

/**
 * When videoId or params are absent from the input, they decode to their null defaults.
 */
@Serializable
data class WatchTarget(
    val playlistId: String,
    val videoId: String? = null,
    val params: String? = null,
)
