/*
 * Springs the shared press value from its current level up to 1, writing each frame into motion
 * until settled.
 */
package com.alsalin.android

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring

internal suspend fun animatePress(motion: GlassMotion) {
  animate(
    initialValue = motion.press,
    targetValue = 1f,
    animationSpec = spring(dampingRatio = 0.92f, stiffness = 820f)
  ) { value, _ -> motion.press = value }
}
