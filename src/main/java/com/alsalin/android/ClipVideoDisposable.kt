package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * Removes the listener from the video [ExoPlayer] and releases the player
 * when the effect is disposed.
 */
class ClipVideoDisposable(
  private val player: ExoPlayer,
  private val listener: ClipVideoListener,
) : DisposableEffectResult {
  override fun dispose() {
    // The listener is detached first, then the player is released and cannot be reused.
    player.removeListener(listener)
    player.release()
  }
}
