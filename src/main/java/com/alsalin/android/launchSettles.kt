/*
 * Starts three sibling coroutines in the receiver scope so press, dx and dy relax to zero
 * concurrently under one spring spec.
 */
package com.alsalin.android

import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchSettles(
  press: Float,
  settle: SpringSpec<Float>,
  motion: GlassMotion,
  dx: Float,
  vx: Float,
  dy: Float,
  vy: Float,
) {
  launch { settlePress(press, settle, motion) }
  launch { settleDx(dx, vx, settle, motion) }
  launch { settleDy(dy, vy, settle, motion) }
}
