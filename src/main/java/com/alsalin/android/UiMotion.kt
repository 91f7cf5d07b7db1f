package com.alsalin.android

import android.animation.ValueAnimator
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

/**
 * Whether UI motion runs: the app's animations switch is on and the system has not turned
 * animations off. With [inLightweight] false, lightweight mode stops it too (the ambient wave
 * motion and colour fades pass false).
 */
fun motionEnabled(inLightweight: Boolean = true): Boolean =
    Appearance.uiAnimations && ValueAnimator.areAnimatorsEnabled() && (inLightweight || !Appearance.lightweight)

/**
 * True while the hosting lifecycle is resumed, so videos, backdrop capture and live effects stop
 * while the screen is in the background.
 */
@Composable
fun uiResumed(): Boolean =
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.RESUMED)
