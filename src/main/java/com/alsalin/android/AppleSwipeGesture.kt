/*
 * Follows an upward drag past touch slop, publishing 0..1 progress in drag while motionEnabled,
 * and opens lyricsMode on a completed pull of at least 54dp.
 */
package com.alsalin.android

import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

internal suspend fun AwaitPointerEventScope.appleSwipeGesture(
    motionEnabled: Boolean,
    distance: Float,
    drag: MutableState<Float?>,
    lyricsMode: MutableState<Boolean>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Upward pull distance in pixels, clamped to [0, distance] while dragging.
    var pull = 0f
    // Only upward slop, with negative overshoot, is consumed and starts pull; a null result means
    // cancellation and ends the gesture.
    val start = awaitVerticalTouchSlopOrCancellation(down.id) { change, over ->
        if (over < 0f) {
            change.consume()
            pull = -over
        }
    } ?: return
    try {
        if (motionEnabled) drag.value = (pull / distance).coerceIn(0f, 1f)
        if (verticalDrag(start.id) { change ->
                pull = (pull + change.previousPosition.y - change.position.y).coerceIn(0f, distance)
                if (motionEnabled) drag.value = pull / distance
                change.consume()
            } && pull >= 54.dp.toPx()) {
            lyricsMode.value = true
        }
    } finally {
        // This runs even on cancellation.
        drag.value = null
    }
}
