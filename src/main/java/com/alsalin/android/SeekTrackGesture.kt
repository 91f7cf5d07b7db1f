/*
 * Follows one pointer's horizontal drag across a track, sending 0..1 positions while pressed and
 * committing the last one on release. Callbacks are read through State, so updated lambdas apply
 * mid-gesture.
 */
package com.alsalin.android

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.seekTrackGesture(
    change: State<(Float) -> Unit>,
    inset: Float,
    commit: State<(Float) -> Unit>,
    end: State<() -> Unit>,
) {
    val start = awaitFirstDown()
    start.consume()
    try {
        // Maps an x position to 0..1 across the width between both insets.
        fun fraction(x: Float) = ((x - inset) / (size.width - inset * 2).coerceAtLeast(1f)).coerceIn(0f, 1f)
        // For example, inset 10 and width 120 turn x 65 into 55/100 = 0.55.
        change.value(fraction(start.position.x))
        while (true) {
            val event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull { it.id == start.id } ?: break
            // A missing or consumed pointer ends the gesture without a commit.
            if (pointer.isConsumed) break
            val value = fraction(pointer.position.x)
            pointer.consume()
            if (pointer.pressed) change.value(value) else { commit.value(value); break }
        }
    } finally {
        // Runs however the loop exits, including cancellation.
        end.value()
    }
}
