/*
 * Halts any running animation of the thumb, leaving its current value.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

private suspend fun stopThumbPosition(thumbPosition: Animatable<Float, AnimationVector1D>) {
    thumbPosition.stop()
}
