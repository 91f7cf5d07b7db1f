/*
 * Relaxes press and both offsets to zero together after a touch, suspending until all three
 * springs finish.
 */
package com.alsalin.android

import androidx.compose.animation.core.spring
import kotlinx.coroutines.coroutineScope

private suspend fun settleTouch(
  press: Float,
  motion: GlassMotion,
  dx: Float,
  vx: Float,
  dy: Float,
  vy: Float,
) {
  val settle = spring<Float>(
    dampingRatio = 0.82f,
    stiffness = 410f,
    visibilityThreshold = 0.002f
  )
  // coroutineScope waits for every child that launchSettles starts, so this returns only after the
  // slowest spring ends.
  coroutineScope {
    launchSettles(press, settle, motion, dx, vx, dy, vy)
  }
}
