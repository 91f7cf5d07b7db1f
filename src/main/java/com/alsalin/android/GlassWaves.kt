/*
 * Turns cover art into a left and right tint pair and draws glowing halos and wave backdrops in
 * Compose, all driven by those tints and by an audio-driven motion state. coverTint buckets
 * sampled pixels by hue, and rememberWaveLights runs it on a background dispatcher, then fades to
 * the result. rememberWaveMotion advances the WaveMotion energy and phase once per throttled frame
 * from AudioLevel while active. The drawing modifiers build brushes, paths and halo masks in their
 * cache blocks and read energy and phase only inside the draw lambdas. The cover halo uses one
 * lazily built mask, while video halos share masks through a small LRU cache keyed by geometry.
 */
package com.alsalin.android

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.util.LruCache
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import android.graphics.Color as AColor

/**
 * The halo modifiers blend the two sides at their midpoint, while the backdrop gradients use each
 * side on its own.
 */
internal data class WaveLights(val left: Color, val right: Color)

// Samples one half of the cover and derives a tint from its most common hue band.
internal fun coverTint(bitmap: Bitmap?, right: Boolean): Color {
    /**
     * Returned both for a null bitmap and when no sampled pixel survives the alpha, saturation and
     * brightness filters.
     */
    val fallback = Color(0xFF808894)
    if (bitmap == null) return fallback
    /**
     * Twelve 30-degree hue bands, each holding a pixel count and red, green and blue sums, so the
     * average colour of the winning band can be rebuilt.
     */
    val buckets = Array(12) { IntArray(4) }
    val hsv = FloatArray(3)
    /**
     * Strides are one twentieth of each dimension, and max(1, ...) keeps them positive below 20
     * px; a 512 px cover gives stride 25, so 21 rows by 11 columns per half.
     */
    for (y in 0 until bitmap.height step max(1, bitmap.height / 20)) {
        // With an odd width, the middle column belongs to the right half.
        val half = if (right) bitmap.width / 2 until bitmap.width else 0 until bitmap.width / 2
        for (x in half step max(1, bitmap.width / 20)) {
            val pixel = bitmap.getPixel(x, y)
            if (AColor.alpha(pixel) < 128) continue
            AColor.colorToHSV(pixel, hsv)
            // Greyish or dark pixels are skipped so that neutrals cannot win the vote.
            if (hsv[1] < .15f || hsv[2] < .15f) continue
            // Hue 200 lands in bucket 6; the clamp keeps any hue at 360 inside bucket 11.
            val bucket = buckets[(hsv[0] / 30f).toInt().coerceIn(buckets.indices)]
            bucket[0]++; bucket[1] += AColor.red(pixel)
            bucket[2] += AColor.green(pixel); bucket[3] += AColor.blue(pixel)
        }
    }
    /**
     * On a tie, maxBy keeps the first band with the highest count.
     */
    val dominant = buckets.maxBy { it[0] }
    if (dominant[0] == 0) return fallback
    /**
     * Integer division of each sum by the count gives the band's average channel value.
     */
    AColor.RGBToHSV(dominant[1] / dominant[0], dominant[2] / dominant[0],
        dominant[3] / dominant[0], hsv)
    var hue = hsv[0]
    // Pulls the dominant hue toward a side-specific target within its range.
    hue = when {
        // Because when takes the first match, hue 255 goes to this branch, not the blue one; for
        // example hue 300 on the right gives 300*.65 + 314*.35 = 304.9.
        hue in 255f..325f -> hue * .65f + (if (right) 314f else 277f) * .35f
        // Reds near 360 are unwrapped to negatives before blending; for example hue 350 on the
        // left becomes -10*.45 + 36*.55 = 15.3.
        hue <= 65f || hue >= 340f -> (if (hue >= 340f) hue - 360f else hue) * .45f + (if (right) 48f else 36f) * .55f
        // For example hue 200 on the left gives 130 + 77 = 207.
        hue in 165f..255f -> hue * .65f + (if (right) 190f else 220f) * .35f
        else -> hue
    }
    hsv[0] = hue
    /**
     * Capping saturation and clamping brightness to .55–.86 keeps the tint mid-bright whatever the
     * cover looks like.
     */
    hsv[1] = hsv[1].coerceAtMost(.78f)
    hsv[2] = hsv[2].coerceIn(.55f, .86f)
    return Color(AColor.HSVToColor(hsv))
}

@Composable
internal fun rememberWaveMotion(active: Boolean): WaveMotion {
    val motion = remember { WaveMotion() }
    // The effect restarts whenever active flips; when it is false, energy drops to zero and
    // AudioLevel is never acquired.
    LaunchedEffect(active) {
        if (!active) { motion.energy = 0f; return@LaunchedEffect }
        // Acquire and release are paired through finally, so cancelling the loop, by deactivation
        // or by leaving composition, always releases.
        AudioLevel.acquire()
        try {
            var last = withFrameNanos { it }
            while (true) {
                // Each step waits 30 ms and then the next frame, so updates run slower than the
                // display rate.
                delay(30)
                withFrameNanos { now ->
                    val dt = ((now - last) / 1_000_000_000f).coerceAtMost(.1f)
                    last = now
                    // The square root lifts quiet input: level 0.1 gives sqrt(0.24) ≈ 0.49.
                    val target = sqrt(AudioLevel.level * 2.4f).coerceIn(0f, 1f)
                    // Energy rises fast and falls slowly; at dt 0.033 a rise covers about 60% of
                    // the gap and a fall about 17%.
                    val response = if (target > motion.energy) 18f else 5f
                    motion.energy += (target - motion.energy) * (response * dt).coerceAtMost(1f)
                    // Phase speed ranges from 0.12 rad/s at silence to 1.52 rad/s at full energy,
                    // wrapped to 2π.
                    motion.phase = (motion.phase + (.12f + motion.energy * 1.4f) * dt) %
                        (2f * PI.toFloat())
                }
            }
        } finally { AudioLevel.release() }
    }
    return motion
}

@Composable
internal fun rememberWaveLights(coverUrl: String?): WaveLights {
    val fallback = WaveLights(Color(0xFF737884), Color(0xFF737884))
    // Starts as the grey fallback and restarts whenever coverUrl changes; the pixel scanning runs
    // on Dispatchers.Default, off the main thread.
    val palette by produceState(fallback, coverUrl) {
        val bitmap = CoverCache.load(coverUrl, WaveCoverSize)
        value = withContext(Dispatchers.Default) {
            WaveLights(coverTint(bitmap, false), coverTint(bitmap, true))
        }
    }
    // When motionEnabled(false) returns false, colours snap instead of fading over 650 ms.
    val fade: DurationBasedAnimationSpec<Color> = if (motionEnabled(false)) tween(650) else snap()
    val left by animateColorAsState(palette.left, fade, label = "waveLeft")
    val right by animateColorAsState(palette.right, fade, label = "waveRight")
    return WaveLights(left, right)
}

const val WaveCoverSize = 512
/**
 * The cover mask is a 288 px square: a 160 px rounded rect inset by a 64 px margin on every side,
 * leaving room for the blur.
 */
private const val coverHaloSide = 160
private const val coverHaloMargin = 64
private val CoverHaloMask: ImageBitmap by lazy {
    val side = coverHaloSide
    val edge = coverHaloMargin
    val full = side + edge * 2
    val bitmap = Bitmap.createBitmap(full, full, Bitmap.Config.ARGB_8888)
    val g = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val min = edge.toFloat()
    val max = (edge + side).toFloat()
    // Corner radius is 8% of the side, 12.8 px.
    val radius = side * 0.08f
    // A wide soft glow, then a tighter one on top.
    paint.color = AColor.argb(230, 255, 255, 255)
    paint.maskFilter = BlurMaskFilter(30f, BlurMaskFilter.Blur.NORMAL)
    g.drawRoundRect(min, min, max, max, radius, radius, paint)
    paint.color = AColor.argb(240, 255, 255, 255)
    paint.maskFilter = BlurMaskFilter(9f, BlurMaskFilter.Blur.NORMAL)
    g.drawRoundRect(min, min, max, max, radius, radius, paint)
    bitmap.asImageBitmap()
}

/**
 * As a data class it works as the LruCache key, so equal pixel sizes and blur radii share one
 * mask.
 */
private data class VideoHaloGeometry(val width: Int, val height: Int, val blurRadius: Int) {
    /**
     * Three blur radii of padding leaves room for the blurred edge to fade out.
     */
    val padding: Int get() = blurRadius * 3

    fun mask(): ImageBitmap {
        val fullWidth = width + padding * 2
        val fullHeight = height + padding * 2
        val full = Bitmap.createBitmap(fullWidth, fullHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(full)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AColor.argb(205, 255, 255, 255)
            maskFilter = BlurMaskFilter(blurRadius.toFloat(), BlurMaskFilter.Blur.NORMAL)
            isAntiAlias = true
        }
        // The rect covers the video area, and its blur spreads into the padding.
        canvas.drawRect(
            padding.toFloat(), padding.toFloat(),
            (padding + width).toFloat(), (padding + height).toFloat(), paint
        )
        return full.asImageBitmap()
    }
}

/**
 * Holds up to eight video masks, evicting the least recently used.
 */
private val VideoHaloMasks = LruCache<VideoHaloGeometry, ImageBitmap>(8)

internal fun Modifier.coverAmbilight(lights: WaveLights, motion: WaveMotion, offsetX: () -> Float): Modifier = drawWithCache {
    val mask = CoverHaloMask
    // Scales the 64/160 margin to the composable's width: at 320 px wide, extra is 128 px per
    // side, so the mask's 160 px core spans the width. The same value is used vertically.
    val extra = (size.width * coverHaloMargin / coverHaloSide).roundToInt()
    val imageSize = IntSize(size.width.roundToInt() + extra * 2, size.height.roundToInt() + extra * 2)
    val lightColor = lerp(lights.left, lights.right, .5f)
    val tint = ColorFilter.tint(lightColor)
    onDrawBehind {
        val offset = offsetX()
        // offsetX is read at draw time, and finally undoes the shift even if drawImage throws.
        drawContext.transform.translate(offset, 0f)
        try {
            // Alpha runs from .78 at silence to .98 at full energy.
            drawImage(
                image = mask, dstOffset = IntOffset(-extra, -extra), dstSize = imageSize,
                alpha = .78f + .2f * motion.energy,
                colorFilter = tint
            )
        } finally { drawContext.transform.translate(-offset, 0f) }
    }
}

internal fun Modifier.videoAmbilight(lights: WaveLights, motion: WaveMotion, rim: Dp, offsetX: () -> Float): Modifier = drawWithCache {
    // A zero-sized box draws nothing and builds no mask.
    if (size.minDimension <= 0f) return@drawWithCache onDrawBehind { }
    // The mask is built at a reduced resolution and scaled back up when drawn.
    val scale = (240f / size.maxDimension).coerceAtMost(1f)
    val fullSize = IntSize(
        (size.width * scale).roundToInt().coerceAtLeast(1),
        (size.height * scale).roundToInt().coerceAtLeast(1)
    )
    val key = VideoHaloGeometry(
        fullSize.width,
        fullSize.height,
        (rim.toPx() * scale).roundToInt()
    )
    // Reuses a cached mask for this geometry or builds and stores one.
    val mask = VideoHaloMasks[key] ?: key.mask().also { VideoHaloMasks.put(key, it) }
    val extra = (key.padding / scale).roundToInt()
    val halo = IntSize(size.width.roundToInt() + extra * 2, size.height.roundToInt() + extra * 2)
    val lightColor = lerp(lights.left, lights.right, .5f)
    val tint = ColorFilter.tint(lightColor)
    onDrawBehind {
        val offset = offsetX()
        drawContext.transform.translate(offset, 0f)
        try {
            // Alpha runs from .46 to .58 with energy.
            drawImage(
                image = mask, dstOffset = IntOffset(-extra, -extra), dstSize = halo,
                alpha = .46f + .12f * motion.energy,
                colorFilter = tint
            )
        } finally { drawContext.transform.translate(-offset, 0f) }
    }
}

@Composable
internal fun GlassWavesAtmosphere(lights: WaveLights, motion: WaveMotion, modifier: Modifier = Modifier) {
    val note = lerp(lights.left, lights.right, .5f)
    Box(modifier = modifier.background(Color(0xFF09090B))) {
    Box(Modifier.matchParentSize()
        .drawWithCache {
        val width = size.width
        val height = size.height
            val sustain = Brush.horizontalGradient(
                listOf(lights.left.copy(alpha = .38f), note.copy(alpha = .08f), lights.right.copy(alpha = .26f))
            )
            val crest = Brush.horizontalGradient(
                listOf(
                    lerp(lights.left, Color.White, .24f),
                    note.copy(alpha = .38f),
                    lerp(lights.right, Color.White, .32f)
                )
            )
            // A glow anchored near the bottom-left with a radius of 56% of the shorter side;
            // coerceAtLeast keeps the radius positive for a zero-sized box.
            val bed = Brush.radialGradient(
                0f to lights.left.copy(alpha = .53f),
                .44f to note.copy(alpha = .21f),
                1f to note.copy(alpha = 0f),
                center = Offset(width * .13f, height * .87f),
                radius = (minOf(width, height) * .56f).coerceAtLeast(1f)
            )
            val crestStroke = Stroke(width = 1.dp.toPx())
            val halo = Stroke(width = 3.dp.toPx())
            // Both paths are allocated once per cache build and reset for each band on every draw.
            val path = Path()
            val band = Path()
            onDrawBehind {
                val loud = motion.energy
                val time = motion.phase
                drawRect(brush = bed, alpha = .68f + .26f * loud)
                // Four layered bands, each with a filled body and a glowing upper edge.
                repeat(4) { index ->
                val base = height * (.28f + index * .2f)
                // Wave amplitude grows from 2.4% of the height at silence to 9.4% at full energy.
                val depth = height * (.024f + .07f * loud)
                val sway = sin(time + index * 1.6f) * depth
                val drift = sin(index * 1.6f + time + 1.8f) * depth
                // Even bands tilt one way and odd bands the other.
                val slant = if (index % 2 == 0) -height * .10f else height * .08f
                path.reset()
                // Curves start and end 8% outside the width so their ends stay off-screen.
                path.moveTo(-width * .08f, base - slant + sway)
                path.cubicTo(width * .32f, base - height * .14f + drift, width * .68f, base + height * .12f + sway, width * 1.08f, base + slant + drift)
                // The band copies the crest curve, drops 9% of the height at the right edge and
                // returns along a lower curve, ending 3.5% below the left start to form a filled
                // body.
                band.reset(); band.addPath(path)
                band.lineTo(width * 1.08f, base + slant + drift + height * .09f)
                band.cubicTo(width * .7f, base + height * .22f + sway, width * .3f, base - height * .08f + drift, -width * .08f, base - slant + sway + height * .035f)
                band.close()
                // Opacity falls from .92 to .635 across the four bands.
                val opacity = .92f - index * .095f
                drawPath(band, brush = sustain, alpha = opacity)
                // The wide 3 dp halo is drawn before the 1 dp crest, so the thin line sits on top.
                drawPath(path, brush = crest, alpha = opacity * (.14f + .12f * loud), style = halo)
                drawPath(path, brush = crest, alpha = opacity * (.44f + .22f * loud), style = crestStroke)
            }
        }
    })
    }
}

internal fun Modifier.waveLightSpot(color: Color, strength: Float): Modifier = drawWithCache {
    // Centred on the box, with peak alpha equal to strength and a radius of 52% of the longer
    // side.
    val brush = Brush.radialGradient(
        0f to color.copy(alpha = strength),
        .48f to color.copy(alpha = strength * .52f),
        1f to color.copy(alpha = 0f),
        radius = (size.maxDimension * .52f).coerceAtLeast(1f)
    )
    onDrawBehind { drawRect(brush) }
}

@Composable
internal fun rememberWaveBackdropLights(artwork: String, playing: Boolean): WaveLights {
    // Cover tints are loaded even while paused, so they are ready when playback starts.
    val cover = rememberWaveLights(artwork)
    val accent = Appearance.accentColor
    val fade = waveBackdropTransition<Color>()
    // While not playing, both sides fade to the accent colour.
    val left by animateColorAsState(if (playing) cover.left else accent, fade, label = "waveBackdropLeft")
    val right by animateColorAsState(if (playing) cover.right else accent, fade, label = "waveBackdropRight")
    return WaveLights(left, right)
}

internal fun Modifier.diffuseWaveBackdrop(lights: WaveLights, motion: WaveMotion): Modifier = graphicsLayer {
    // Offscreen compositing makes the final DstIn rect mask only this layer's drawing, not
    // whatever lies behind it.
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithCache {
    val width = size.width
    val height = size.height
    // Glow radii scale with the width, floored at 1 so that gradient radii stay positive.
    val scale = width.coerceAtLeast(1f)
    val combined = lerp(lights.left, lights.right, .5f)
    val wash = Brush.verticalGradient(
        0f to lights.left.copy(alpha = .44f),
        .34f to combined.copy(alpha = .22f),
        .82f to combined.copy(alpha = 0f)
    )
    val thread = Brush.verticalGradient(
        0f to Color.Transparent,
        .23f to lerp(lights.left, Color.White, .28f),
        .54f to lerp(lights.right, Color.White, .22f),
        .89f to Color.Transparent
    )
    val band = Path()
    // Stroke widths run from widest to thinnest.
    val halo = listOf(34.dp, 18.dp, 7.dp, 1.6.dp).map { Stroke(it.toPx()) }
    val leftGlowCenter = Offset(width * .27f, height * .30f)
    val rightGlowCenter = Offset(width * .83f, height * .49f)
    val left = Brush.radialGradient(
        listOf(lights.left.copy(alpha = .72f), lights.left.copy(alpha = .28f), Color.Transparent),
        center = leftGlowCenter, radius = scale * .91f
    )
    val right = Brush.radialGradient(
        listOf(lights.right.copy(alpha = .51f), Color.Transparent),
        center = rightGlowCenter, radius = scale * .73f
    )
    val falloff = Brush.verticalGradient(
        0f to Color.Black,
        .73f to Color.Black,
        1f to Color.Transparent
    )
    onDrawBehind {
        val loud = motion.energy
        val time = motion.phase
        drawRect(wash)
        // The left glow swings ±11% of the width with the phase, and its alpha runs from .82 to 1.
        translate(sin(time) * (width * .11f)) { drawCircle(left, scale * .91f, leftGlowCenter, loud * .18f + .82f) }
        translate(width * .09f * sin(time + 1.4f)) {
            drawCircle(right, scale * .73f, rightGlowCenter, loud * .16f + .84f)
        }
        // Three streaks are anchored at 12%, 46% and 80% of the width, with sideways swing growing
        // with energy.
        repeat(3) { index ->
            val offset = sin(time + index * 1.6f) * width * (.12f + .09f * loud)
            val anchor = width * (.12f + .34f * index)
            band.reset()
            band.moveTo(anchor - width * .19f, -height * .06f)
            band.cubicTo(anchor + width * .72f + offset, height * .22f, anchor - width * .56f + offset, height * .48f, anchor + width * .27f, height * .60f)
            band.cubicTo(anchor + width * .59f, height * .70f, anchor - width * .31f - offset, height * .78f, anchor - width * .36f, height * .97f)
            // Wider strokes are drawn fainter, building a soft streak around the thin core.
            halo.forEachIndexed { order, stroke ->
                val fade = (.025f + order * .025f) * (1f + .9f * loud)
                drawPath(path = band, brush = thread, alpha = fade, style = stroke)
            }
        }
        // Keeps the top 73% as drawn and fades the rest to transparent at the bottom.
        drawRect(brush = falloff, blendMode = BlendMode.DstIn)
    }
}

internal fun Modifier.diffuseArtworkEdges(): Modifier = graphicsLayer {
    // Offscreen compositing limits the DstIn mask to this content.
    compositingStrategy = CompositingStrategy.Offscreen
}.drawWithCache {
    val mask = Brush.verticalGradient(
        0f to Color.Black,
        .77f to Color.Black,
        1f to Color.Black.copy(alpha = .52f)
    )
    onDrawWithContent {
        drawContent()
        // The bottom 23% fades down to 52% opacity.
        drawRect(brush = mask, blendMode = BlendMode.DstIn)
    }
}
