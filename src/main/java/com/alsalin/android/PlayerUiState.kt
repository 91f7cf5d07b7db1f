/*
 * Immutable player screen snapshot whose defaults describe a stopped, empty player.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipSpec

/**
 * High-level state for the player screen.
 */
data class PlayerUiState(
    val song: SongInfo? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val artworkUrl: String? = null,
    val canvas: ClipSpec.Video? = null,
    val youtubeVideo: Boolean = false,
    val videoHeights: List<Int> = emptyList(),
    val videoQuality: Int? = null,
) {
    /**
     * Zero or negative duration yields 0 instead of dividing; otherwise clamps, so 200000 ms of
     * 180000 reads 1.0.
     */
    val progress: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
