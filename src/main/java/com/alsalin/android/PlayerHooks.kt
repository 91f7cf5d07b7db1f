/*
 * Bundles what a player screen needs into one holder: playback state, a progress flow, track text,
 * colours and artwork, plus one callback per control. The three derived properties are recomputed
 * from state and accent on every read.
 */
package com.alsalin.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlinx.coroutines.flow.StateFlow

/**
 * Contains dependencies for all player implementations.
 */
class PlayerHooks(
    val state: MusicUiState,
    val progressFlow: StateFlow<Float>,
    val title: String,
    val artist: String,
    val subtitle: String,
    val songKey: String,
    val liked: Boolean,
    val lyricsMode: Boolean,
    val seed: Color,
    val cover: Bitmap?,
    val accent: Color,

    // Buttons received
    val onClose: () -> Unit,
    val onPlayPause: () -> Unit,
    val onNext: () -> Unit,
    val onPrevious: () -> Unit,
    val onSeek: (Float) -> Unit,

    val onLike: () -> Unit,
    val onDislike: () -> Unit,
    val onShuffle: () -> Unit,
    val onRepeat: () -> Unit,
    val onSpeed: () -> Unit,
    val onAddToPlaylist: () -> Unit,
    val onOpenQueue: () -> Unit,
    val onOpenActions: () -> Unit,
    val onToggleLyrics: () -> Unit,
    val onArtist: () -> Unit,
    val inlineLyrics: Boolean = false,
    val onDownload: () -> Unit,
) {

    // Derived values, computed on each access
    val playing: Boolean get() = state.player.isPlaying
    /**
     * Luminance above 0.5 counts as light and gets black content, so a white accent (1.0) yields
     * Black.
     */
    val onAccent: Color get() = if (accent.luminance() > 0.5f) Color.Black else Color.White
    /**
     * Whole speeds drop ".0", so 1.0 reads "1×" while 1.5 keeps its digits as "1.5×".
     */
    val speedLabel: String get() = state.playbackSpeed.toString().removeSuffix(".0") + "×"
}
