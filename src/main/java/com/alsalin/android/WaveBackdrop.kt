/*
 * Draws a full-screen animated background in the two colors of a WaveLights value. On API 33 and
 * newer with a hardware-accelerated view it uses the runtime shader; otherwise it uses the diffuse
 * fallback. In the shader path, a coroutine advances an elapsed-seconds state while animation is
 * on. An animated light level eases between playing (1), paused with caustics (0.46) and off (0).
 * The draw block turns that level into two uniforms: how far the idle glow gives way to caustics,
 * and how bright the caustics are.
 */
package com.alsalin.android

import android.graphics.RuntimeShader
import android.os.Build
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import kotlinx.coroutines.delay

/**
 * Caustic light shader for the wave backdrop. It is used on API 33 and newer with hardware
 * acceleration; other systems fall back to [diffuseWaveBackdrop] with the same palette.
 */
private const val WAVE_CAUSTICS = """
    uniform float2 resolution;
    layout(color) uniform half4 leftColor;
    layout(color) uniform half4 rightColor;
    uniform float causticBlend;
    uniform float causticLight;
    uniform float elapsed;

    float filament(float wave) {
        float distance = abs(wave);
        return 0.14 * exp(-26.0 * distance * distance)
             + 0.38 * exp(-4.4 * distance * distance);
    }

    half4 main(float2 pixel) {
        float2 uv = pixel / resolution;
        float scale = min(resolution.x, resolution.y * 0.8);
        float2 p = (pixel - resolution * float2(0.51, 0.33)) / scale;
        float t = elapsed * 0.32;

        // Two spatial scales bend the light sheets independently.
        float2 flow = float2(
            sin(p.y * 4.2 + p.x * 1.8 + t * 0.73),
            sin(p.x * 4.6 - p.y * 1.3 - t * 0.57)
        );
        float2 q = p + flow * 0.21 + 0.045 * sin(p.yx * 11.0 + float2(t, -t * 0.82));
        float fieldA = sin(q.x * 5.1 + q.y * 1.6 + 1.15 * sin(q.y * 4.1 + t * 0.48) + t);
        float fieldB = sin(q.y * 4.7 - q.x * 2.8 + 0.92 * sin(q.x * 4.9 - t * 0.64) - t * 0.67);

        float lowerFade = 1.0 - smoothstep(0.26, 0.83, uv.y);
        float depth = exp(-dot(q * float2(0.89, 0.85), q * float2(0.89, 0.85)));
        float blend = 0.5 + 0.34 * sin(q.x * 2.5 + q.y * 2.2 + t * 0.35);
        half3 hue = mix(leftColor.rgb, rightColor.rgb, blend);
        hue /= max(0.45, max(hue.r, max(hue.g, hue.b)));
        float light = (0.66 + 0.21 * depth + 0.34 * filament(fieldA) + 0.29 * filament(fieldB)) * lowerFade;
        half3 live = hue * light + sqrt(hue) * lowerFade * (0.17 * filament(fieldA) + 0.15 * filament(fieldB));

        // The scene before a track is selected is a warm core with a cooler, irregular fringe.
        float2 plume = p - float2(-0.01, 0.03) + 0.087 * flow;
        float radius = length(plume * float2(1.32, 0.93)) + 0.022 * sin(14.0 * p.x - 9.0 * p.y);
        float core = 1.0 - smoothstep(0.21, 0.71, radius);
        float spill = 1.0 - smoothstep(0.30, 0.87, radius);
        half3 fringe = mix(half3(0.39, 0.015, 0.24), hue * 0.42, 0.25);
        half3 warm = mix(half3(1.0, 0.32, 0.018), half3(1.0, 0.73, 0.047), core);
        half3 idle = (warm * core + fringe * spill * (1.0 - core)) * lowerFade;

        half3 color = mix(idle, live * causticLight, causticBlend);
        return half4(clamp(color, 0.0, 1.0), 1.0);
    }
"""

/** Caustic light level used while caustics are shown but playback is paused. */
private const val PAUSED_CAUSTIC_LIGHT = 0.46f

/**
 * Symmetric ease-in-out curve, used only by the tween below.
 */
private val waveBackdropEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * When motionEnabled(false) returns false, snap() makes the light level jump straight to its
 * target instead of taking 1400 ms.
 */
@Composable
fun <T> waveBackdropTransition(): FiniteAnimationSpec<T> =
    if (motionEnabled(false)) tween(durationMillis = 1400, easing = waveBackdropEasing) else snap()

@Composable
internal fun WaveBackdrop(lights: WaveLights, showCaustics: Boolean, playing: Boolean, animated: Boolean) {
    val view = LocalView.current
    // RuntimeShader exists only from API 33, and this path is also skipped when the view is not
    // hardware accelerated.
    if (Build.VERSION.SDK_INT >= 33 && view.isHardwareAccelerated) {
        CausticWaveBackdrop(lights, showCaustics, playing, animated)
    } else {
        // The fallback receives only the colors and the animated flag, so showCaustics and playing
        // have no effect here.
        Box(Modifier.fillMaxSize().diffuseWaveBackdrop(lights, rememberWaveMotion(animated)))
    }
}

@Composable
private fun CausticWaveBackdrop(lights: WaveLights, showCaustics: Boolean, playing: Boolean, animated: Boolean) {
    // The shader source is compiled once while this composable stays in composition, and the brush
    // is tied to that shader instance.
    val shader = remember { RuntimeShader(WAVE_CAUSTICS) }
    val brush = remember(shader) { ShaderBrush(shader) }
    // Elapsed seconds, written by the effect and read while drawing. Because remember has no key,
    // the value survives toggles of animated.
    val time = remember { mutableFloatStateOf(0f) }
    // Playing always wins, giving 1 even when showCaustics is false. Paused with caustics gives
    // 0.46, and anything else gives 0.
    val targetLight = if (playing) 1f else if (showCaustics) PAUSED_CAUSTIC_LIGHT else 0f
    val causticLight = animateFloatAsState(targetLight, waveBackdropTransition<Float>(), label = "waveBackdropMode")
    // Turning animated off cancels the loop, so time freezes and the pattern holds still.
    LaunchedEffect(animated) {
        if (!animated) return@LaunchedEffect
        // Continue from the current elapsed time so restarting the animation does not jump.
        val startTime = time.floatValue
        // Elapsed time resumes from its stored value. For example, if it stopped at 12.5 s, two
        // seconds of frames later it reads 14.5 s.
        val start = withFrameNanos { it }
        while (true) {
            // The pause before waiting for each frame limits updates to fewer than about 42 per
            // second.
            delay(24L)
            withFrameNanos { now -> time.floatValue = startTime + (now - start) / 1_000_000_000f }
        }
    }
    Box(
        Modifier.fillMaxSize().drawWithCache {
            // The floor of 1 keeps the shader's pixel / resolution division away from zero before
            // layout gives a size.
            shader.setFloatUniform("resolution", size.width.coerceAtLeast(1f), size.height.coerceAtLeast(1f))
            shader.setColorUniform("leftColor", lights.left.toArgb())
            shader.setColorUniform("rightColor", lights.right.toArgb())
            onDrawBehind {
                // Reading state here, in the draw phase, triggers only a redraw when it changes.
                val light = causticLight.value
                // A light level of 0 shows only the idle plume, 0.23 gives a half blend, and 0.46
                // or more shows only caustics.
                shader.setFloatUniform("causticBlend", (light / PAUSED_CAUSTIC_LIGHT).coerceIn(0f, 1f))
                // Because this never drops below 0.46, caustics fading in from off appear at
                // paused brightness. Between 0.46 and 1 only the brightness changes.
                shader.setFloatUniform("causticLight", light.coerceAtLeast(PAUSED_CAUSTIC_LIGHT))
                shader.setFloatUniform("elapsed", time.floatValue)
                drawRect(brush)
            }
        },
    )
}
