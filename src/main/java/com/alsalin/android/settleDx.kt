/*
 * Springs motion.dx from dx back to zero, starting with velocity vx so an ongoing fling carries
 * into the settle.
 */
package com.alsalin.android

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate

internal suspend fun settleDx(dx: Float, vx: Float, settle: SpringSpec<Float>, motion: GlassMotion) {
  animate(dx, 0f, vx, animationSpec = settle) { value, _ -> motion.dx = value }
}
