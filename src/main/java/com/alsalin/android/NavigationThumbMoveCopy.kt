/*
 * Places the thumb at from, ends dragging, then reaches index / totalWeight with a
 * navigationSpring animation when motion is true, or instantly otherwise.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

private suspend fun moveNavigationThumbCopy(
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
        // Example: index 1 with totalWeight 2 targets 0.5.
        thumbPosition.animateTo(index / totalWeight, navigationSpring())
    } else {
        thumbPosition.snapTo(index / totalWeight)
    }
}
