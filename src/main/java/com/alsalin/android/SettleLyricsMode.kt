/*
 * Decides lyricsMode after a fling: fast upward velocity opens it and fast downward velocity
 * closes it; otherwise the drag fraction, or progress if there is none, must reach half.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun settleLyricsMode(
    velocity: Float,
    drag: MutableState<Float?>,
    progress: State<Float>,
    lyricsMode: MutableState<Boolean>,
) {
    val openByVelocity = velocity < -600f
    val closeByVelocity = velocity > 600f
    lyricsMode.value = if (openByVelocity) true
    else if (closeByVelocity) false
    else (drag.value ?: progress.value) >= 0.5f
    drag.value = null
}
