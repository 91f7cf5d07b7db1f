package com.alsalin.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

/**
 * The current track's music video on the whole landscape screen (the manifest fixes the
 * orientation). It shows the shared player's picture with its own controls and quality choice,
 * driven through PlayerHolder's video hooks, and closes when full screen is left or nothing plays.
 */
class LandscapeVideoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.edgeToEdge()
        // The view model publishes its state while it lives; without it there is nothing to show.
        val videoState = PlayerHolder.videoState ?: return finish()
        setContent {
            AlsalinTheme {
                val state by videoState.collectAsState()
                val song = state.player.song
                if (song == null) {
                    LaunchedEffect(Unit) { finish() }
                } else {
                    YouTubePlayerPicture(
                        song,
                        enabled = true,
                        expanded = true,
                        onPlayPause = { PlayerHolder.togglePlayback?.invoke() },
                        onPrevious = { PlayerHolder.previous?.invoke() },
                        onNext = { PlayerHolder.next?.invoke() },
                        heights = state.player.videoHeights,
                        quality = state.player.videoQuality,
                        onQuality = { height -> PlayerHolder.videoQuality?.invoke(height) },
                        onExitLandscape = { finish() },
                        fallback = ComposableSingletonsLandscapeVideoActivity.emptyContent,
                    )
                }
            }
        }
    }

    /** The video counts as a foreground screen while this activity is visible. */
    override fun onStart() {
        super.onStart()
        PlayerHolder.setVideoForeground?.invoke(true)
    }

    /**
     * Going to the background ends the foreground; leaving full screen does not, because the
     * screen below takes over.
     */
    override fun onStop() {
        if (!isFinishing) PlayerHolder.setVideoForeground?.invoke(false)
        super.onStop()
    }
}
