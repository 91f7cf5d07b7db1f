/*
 * Drives a GlassMotion from pointer gestures: a press sets the contact point and press level,
 * dragging sets a resisted stretch, and release springs everything back. Animations run as jobs in
 * the given scope and are stored in motion.job, so each new one cancels the last.
 */
package com.alsalin.android

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.max

internal class LiquidTouchHandler(
    private val motion: GlassMotion,
    private val scope: CoroutineScope,
    private val stretch: Boolean
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Listening on the Initial pass with requireUnconsumed = false registers the press
            // even when children consume the down.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Stops a running release so it no longer writes to motion once the new press starts.
            motion.job?.cancel()
            // Contact point relative to the center, clamped to [-0.5, 0.5] on each axis
            val cx = (down.position.x / size.width.coerceAtLeast(1) - 0.5f).coerceIn(-0.5f, 0.5f)
            val cy = (down.position.y / size.height.coerceAtLeast(1) - 0.5f).coerceIn(-0.5f, 0.5f)
            motion.contact = Offset(cx, cy)
            val velocityTracker = VelocityTracker()
            velocityTracker.addPosition(down.uptimeMillis, down.position)
            // Press rises to at least 0.28 but keeps a higher value left by a release that is
            // still fading.
            motion.press = max(0.28f, motion.press)
            motion.job = scope.launch { animatePress(motion) }
            try {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                    // The loop ends when the original pointer is missing, lifted, or consumed
                    // before the Final pass.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    velocityTracker.addPosition(change.uptimeMillis, change.position)
                    if (!change.pressed || change.isConsumed) break
                    val delta = change.position - down.position
                    // Drag is measured from the down point as a fraction of size and scaled by 1.8
                    // before resist; for example, 50 px on a 200 px width gives 0.45.
                    motion.dx = resist(delta.x / size.width.coerceAtLeast(1) * 1.8f)
                    motion.dy = resist(delta.y / size.height.coerceAtLeast(1) * 1.8f)
                }
            } finally {
                // Release runs on both normal end and cancellation, with velocity scaled to the size
                val pressValue = motion.press
                val release = motion.dx
                val releaseY = motion.dy
                // Velocity is converted from px/s to sizes per second and clamped: 1000 px/s on a
                // 200 px width gives 5, which is clamped to 2.5.
                val velocity = if (stretch) velocityTracker.calculateVelocity() else Velocity.Zero
                val vx = (velocity.x / size.width.coerceAtLeast(1)).coerceIn(-2.5f, 2.5f)
                val vy = (velocity.y / size.height.coerceAtLeast(1)).coerceIn(-2.5f, 2.5f)
                motion.job?.cancel()
                motion.job = scope.launch { animateRelease(pressValue, motion, release, vx, releaseY, vy) }
            }
        }
    }
}

/**
 * Springs a released surface back to rest: the press fades out while the stretch swings back,
 * starting from the drag's release velocity (in sizes per second).
 */
private suspend fun animateRelease(press: Float, motion: GlassMotion, dx: Float, vx: Float, dy: Float, vy: Float) = coroutineScope {
    // Damping below 1 lets each axis overshoot rest before settling, while the press spring stays
    // near critical.
    val swing = spring<Float>(dampingRatio = 0.62f, stiffness = 380f)
    launch { animate(press, 0f, animationSpec = spring(dampingRatio = 0.92f, stiffness = 520f)) { value, _ -> motion.press = value } }
    launch { animate(dx, 0f, vx, swing) { value, _ -> motion.dx = value } }
    animate(dy, 0f, vy, swing) { value, _ -> motion.dy = value }
}
