/*
 * Springs motion.press from press back to zero; unlike the offsets, it starts with no initial
 * velocity.
 */
package com.alsalin.android

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate

internal suspend fun settlePress(press: Float, settle: SpringSpec<Float>, motion: GlassMotion) {
  animate(press, 0f, animationSpec = settle) { value, _ -> motion.press = value }
}
