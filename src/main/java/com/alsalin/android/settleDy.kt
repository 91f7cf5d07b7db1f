/*
 * Springs motion.dy from dy back to zero, starting with velocity vy so an ongoing fling carries
 * into the settle.
 */
package com.alsalin.android

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate

internal suspend fun settleDy(dy: Float, vy: Float, settle: SpringSpec<Float>, motion: GlassMotion) {
  animate(dy, 0f, vy, animationSpec = settle) { value, _ -> motion.dy = value }
}
