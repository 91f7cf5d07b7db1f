package com.alsalin.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * On the first playback error switches to the fallback URL if there is one;
 * otherwise the error is reported to the caller.
 */
class ClipVideoListener(
  private val fallback: MutableState<Boolean>,
  private val fallbackUrl: String?,
  private val onPlaybackErrorDelegate: State<() -> Unit>,
) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    // Fallback is used only once; a second error, or an error with no fallbackUrl, goes to the
    // caller.
    if (!fallback.value && fallbackUrl != null) {
      fallback.value = true
    } else {
      // The current value is read on each error, so the latest callback runs.
      onPlaybackErrorDelegate.value.invoke()
    }
  }
}
