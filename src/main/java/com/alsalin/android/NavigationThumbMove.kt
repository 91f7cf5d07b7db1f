/*
 * Moves the navigation thumb to slot index by first snapping to from and clearing the dragging
 * flag, then springing or snapping to index divided by totalWeight.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun moveNavigationThumb(
    thumbPosition: Animatable<Float, AnimationVector1D>,
    from: Float,
    motion: Boolean,
    index: Int,
    totalWeight: Float,
    draggingDelegate: MutableState<Boolean>,
) {
    thumbPosition.snapTo(from)
    draggingDelegate.value = false
    if (motion) {
        // Example: index 2 with totalWeight 4 targets 0.5.
        thumbPosition.animateTo(index / totalWeight, navigationSpring())
    } else {
        thumbPosition.snapTo(index / totalWeight)
    }
}
