/*
 * A process-wide holder that shares the player, its media session, transport callbacks and video
 * controls; every field starts null, and only player and session are volatile.
 */
package com.alsalin.android

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import kotlinx.coroutines.flow.StateFlow

object PlayerHolder {
    @Volatile
    var player: ExoPlayer? = null

    @Volatile
    var session: MediaSession? = null

    var togglePlayback: (() -> Unit)? = null
    var previous: (() -> Unit)? = null
    var next: (() -> Unit)? = null

    var videoState: StateFlow<MusicUiState>? = null
    var videoQuality: ((Int?) -> Unit)? = null
    var setVideoForeground: ((Boolean) -> Unit)? = null
}
