/*
 * Keeps a cover-art rotation angle that a composable can read. A single effect restarts whenever
 * collapsed, playing, enabled or the lifecycle owner changes, which cancels the run before it.
 * When disabled, the angle is reset to 0. When expanded, the cover eases back to level. When
 * collapsed and playing, it spins at 15 degrees per second while the lifecycle is RESUMED. When
 * collapsed and paused, the angle stays where it stopped.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.isActive

@Composable
fun rememberCoverRotation(collapsed: Boolean, playing: Boolean, enabled: Boolean): FloatState {
    // Remembered outside the effect, so a restarted effect or a resumed spin continues from the
    // last angle instead of jumping.
    val angle = remember { mutableFloatStateOf(0f) }
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    LaunchedEffect(collapsed, playing, enabled, lifecycleOwner) {
        if (!enabled) {
            angle.floatValue = 0f
        } else {
            val current = angle.floatValue
            if (!collapsed) {
                // Развёрнутый плеер: обложка плавно возвращается в ровное положение и не вращается.
                val target = if (current > 180f) 360f else 0f
                // The target is whichever full turn is nearer: at 270° it animates forward to 360°
                // rather than back through 180°, and the next line maps 360 to the equivalent 0.
                Animatable(current).animateTo(target, tween(450)) { angle.floatValue = value }
                angle.floatValue = 0f
            } else if (playing) {
                // Suspends until the effect is cancelled. Leaving RESUMED cancels the spin loop
                // and returning restarts it, so no frames are consumed in the background.
                lifecycleOwner.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.RESUMED) {
                    // Точное время кадра, а не кадры/FPS: вращение не зависит от частоты экрана.
                    var last = withFrameNanos { it }
                    while (isActive) {
                        withFrameNanos { now ->
                            val dt = (now - last) / 1e9
                            last = now
                            // At 15°/s, a 16.7 ms frame adds about 0.25°; the modulo keeps the
                            // angle within [0, 360).
                            angle.floatValue = ((angle.floatValue + 15.0 * dt) % 360.0).toFloat()
                        }
                    }
                }
            }
            // Мини-плеер на паузе: угол замрёт там, где остановился.
        }
    }
    return angle
}
