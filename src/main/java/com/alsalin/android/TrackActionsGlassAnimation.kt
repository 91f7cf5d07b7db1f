/*
 * Brings progress to 1 once the panel is positioned and not closing. With motion off it snaps
 * straight to 1. With motion on it waits two frames and then springs there without bounce.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun runTrackActionsAnimation(
    positioned: Boolean,
    motion: Boolean,
    progress: Animatable<Float, AnimationVector1D>,
    closing: MutableState<Boolean>,
) {
    // Nothing happens before positioning, and a closing panel is never pushed back toward 1.
    if (!positioned || closing.value) return
    if (!motion) {
        progress.snapTo(1f)
        return
    }
    withFrameNanos {}
    withFrameNanos {}
    progress.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 420f,
            visibilityThreshold = 0.002f,
        ),
    )
}

// spring 弹进 1f，alpha/scale/translation 一并推满。
