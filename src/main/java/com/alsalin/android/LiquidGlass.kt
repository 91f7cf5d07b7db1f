/*
 * Draws frosted, refracting "liquid glass" surfaces in Compose. A source modifier records a
 * backdrop into a GraphicsLayer and stores its screen origin. Each refracting surface then records
 * a padded, downscaled, origin-aligned copy of that layer into its own layer, with an AGSL lens
 * chained onto a blur (or the blur alone), and adds tint and rim on top. Composition locals carry
 * the ambient backdrop, the motion switch and the system contrast down the tree.
 * GlassBackdropRegistry holds app-wide current and overlay backdrops. A GlassMotion fed by touch
 * steers both the surface's layer transform and its light direction.
 */
package com.alsalin.android

import android.app.UiModeManager
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.util.Log
import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.CompositingStrategy
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Runtime lens for the content captured behind a surface. */
private const val GLASS_AGSL = """
uniform shader content;
uniform float2 size;
uniform float padding;
uniform float radius;
uniform float depth;
uniform float rimWidth;
uniform float strength;
uniform float2 light;
uniform float adapt;
uniform float press;

float sdf(float2 p) {
    float2 b = size * 0.5;
    float r = min(radius, min(b.x, b.y));
    float2 q = abs(p) - b + r;
    return min(max(q.x, q.y), 0.0) + length(max(q, 0.0)) - r;
}

half4 main(float2 samplePosition) {
    float2 coord = samplePosition - padding;
    float2 p = coord - size * 0.5;
    float inside = -sdf(p);
    float t = clamp(1.0 - inside / depth, 0.0, 1.0);
    // Keep the gradient magnitude so the lens stays smooth where opposing edges meet.
    float2 n = 0.5 * float2(sdf(p + float2(1.0, 0.0)) - sdf(p - float2(1.0, 0.0)),
                            sdf(p + float2(0.0, 1.0)) - sdf(p - float2(0.0, 1.0)));
    float bend = t * t * depth * strength * (1.0 + 0.24 * press);
    // The padded layer contains the surrounding pixels, so the lens need not
    // repeat the last row of pixels at the boundary of the control.
    float3 c = float3(content.eval(samplePosition - n * bend).rgb);
    float lum = dot(c, float3(0.299, 0.587, 0.114));
    float k = smoothstep(0.24, 0.90, lum) * adapt;
    c = mix(c, float3(lum), 0.14 * k) * (1.0 - 0.36 * k);
    // The bevel is lit from `light`: bright where it faces the light, a little shade on the far side,
    // and a crisper dark line on pale backgrounds.
    float facing = dot(n, light);
    float lit = max(facing, 0.0);
    float shade = max(-facing, 0.0);
    float edge = t * t;
    c += float3((0.15 * lit * lit + 0.03) * edge * t * (1.0 - 0.7 * k) * (1.0 + 0.9 * press));
    c -= float3(0.05 * shade * edge);
    c -= float3(0.10 * edge * k);
    // Thin-film colour shifts with the angle between the rim and the light.
    float sideways = dot(n, float2(-light.y, light.x));
    float phase = 2.8 * facing + 1.6 * sideways;
    float3 tint = 0.5 + 0.5 * cos(float3(phase, phase + 2.094, phase + 4.189));
    float rim = 1.0 - smoothstep(0.0, rimWidth, max(inside, 0.0));
    float refraction = smoothstep(0.0, rimWidth, length(n * bend));
    c = mix(c, tint, 0.045 * rim * refraction * (0.6 + 0.4 * abs(facing)));
    return half4(half3(clamp(c, 0.0, 1.0)), 1.0);
}
"""

/**
 * Process-wide switch, set when creating or configuring the RuntimeShader throws. Afterwards every
 * surface skips the lens and uses the blur alone. Nothing in this file clears it.
 */
private var glassShaderUnavailable = false

/** Ambient backdrop captured by the nearest [GlassScene], or null when none is captured. */
private val LocalGlassAmbient = staticCompositionLocalOf<GlassBackdrop?> { null }

/** Whether glass in this subtree responds to touch and motion; null lets each surface ask [motionEnabled]. */
private val LocalGlassMotion = staticCompositionLocalOf<Boolean?> { null }

/** User-driven glass accessibility state sampled once for the current composition subtree. */
private val LocalGlassContrast = staticCompositionLocalOf { 0f }

/**
 * Provides the system contrast level (API 34+, otherwise 0) to glass below it, and keeps it
 * current through a UiModeManager listener.
 */
@Composable
fun WithGlassContrast(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // getSystemService can return null, so every later step also checks manager before using it.
    val manager = remember(context) { context.getSystemService(UiModeManager::class.java) }
    // The initial value is read at once, so the first frame already has the current contrast
    // before any listener callback.
    val contrast = remember(manager) {
        mutableFloatStateOf(if (Build.VERSION.SDK_INT >= 34 && manager != null) manager.contrast else 0f)
    }
    if (Build.VERSION.SDK_INT >= 34 && manager != null) {
        // The listener runs on the main executor and writes into state, which recomposes the
        // provider below. onDispose unregisters it so it does not outlive this composition.
        DisposableEffect(context, manager) {
            val listener = UiModeManager.ContrastChangeListener { contrast.floatValue = it }
            manager.addContrastChangeListener(context.mainExecutor, listener)
            onDispose { manager.removeContrastChangeListener(listener) }
        }
    }
    // Clamped to 0..1, so a reduced contrast such as -0.3 counts as 0 and 0.5 passes through
    // unchanged.
    CompositionLocalProvider(LocalGlassContrast provides contrast.floatValue.coerceIn(0f, 1f)) { content() }
}

/** Creates and owns one ambient backdrop field. */
@Composable
fun rememberGlassAmbient(): GlassBackdrop {
    // The layer is released with the composition, and remember(layer) yields exactly one
    // GlassBackdrop per layer.
    val layer = rememberGraphicsLayer()
    return remember(layer) { GlassBackdrop(layer) }
}

/**
 * Hosts one ambient backdrop. The background is captured into that field, and glass surfaces in
 * [content] sample it.
 */
@Composable
fun GlassScene(
    modifier: Modifier = Modifier,
    background: @Composable BoxScope.() -> Unit,
    captureBackdrop: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // A scene capture exists only when requested, real glass is active and the UI is resumed.
    // Otherwise surfaces in content fall back to the registry backdrops or to soft glass.
    val ambient = if (captureBackdrop && Appearance.realGlassActive && uiResumed()) rememberGlassAmbient() else null
    // An outer provider's choice wins; otherwise motionEnabled() is asked once here for the whole
    // subtree.
    val motion = LocalGlassMotion.current ?: motionEnabled()
    Box(modifier) {
        // matchParentSize makes the recorded background cover the same box as content, so origins
        // line up with the glass drawn over it.
        Box(Modifier.matchParentSize().then(ambient?.let { Modifier.glassSource(it, true) } ?: Modifier), content = background)
        // Only content sees these locals; the background is composed outside the provider.
        CompositionLocalProvider(
            LocalGlassAmbient provides ambient,
            LocalGlassMotion provides motion,
        ) { content() }
    }
}

/**
 * Creates an ambient capture and, while enabled, registers it as the current backdrop or as the
 * overlay backdrop.
 */
@Composable
fun rememberGlassBackdrop(overlay: Boolean = false, enabled: Boolean = true): GlassBackdrop {
    val backdrop = rememberGlassAmbient()
    DisposableEffect(backdrop, overlay, enabled) {
        // Disabled backdrops register nothing. An overlay saves the previous overlay and restores
        // it only if it is still the registered one, so nested overlays unwind in order. A current
        // backdrop is cleared to null rather than restored.
        if (!enabled) onDispose { } else if (overlay) {
            val previous = GlassBackdropRegistry.overlay
            GlassBackdropRegistry.overlay = backdrop
            onDispose { if (GlassBackdropRegistry.overlay === backdrop) GlassBackdropRegistry.overlay = previous }
        } else {
            GlassBackdropRegistry.current = backdrop
            onDispose { if (GlassBackdropRegistry.current === backdrop) GlassBackdropRegistry.current = null }
        }
    }
    return backdrop
}

/**
 * Records this node's content into [backdrop] together with its screen origin. Optional feathered
 * strips at the bottom and top redraw a blurred, faded copy of the capture.
 */
fun Modifier.glassSource(
    backdrop: GlassBackdrop,
    enabled: Boolean,
    bottomFeather: Dp = 0.dp,
    topFeather: Dp = 0.dp,
    featherTopEdge: Boolean = false,
): Modifier = if (!enabled) this else composed {
    // Feather layers exist only for positive feather sizes; a null layer disables that strip
    // throughout the cache block.
    val lowerLayer = if (bottomFeather > 0.dp) rememberGraphicsLayer() else null
    val upperLayer = if (topFeather > 0.dp) rememberGraphicsLayer() else null
    // Remember where the capture sits on screen so glass surfaces can line up their samples.
    val correctionOrigin = remember(backdrop) {
        { coordinates: LayoutCoordinates -> backdrop.origin = coordinates.positionOnScreen() }
    }
    // drawWithCache runs this block again whenever one of these keys or the draw size changes,
    // rebuilding blur, gradients and layer setup.
    val cache: CacheDrawScope.() -> DrawResult = remember(upperLayer, lowerLayer, featherTopEdge, backdrop, bottomFeather, topFeather) {
        {
            // Strips are recorded at half resolution, blurred, then scaled back up, so blurring is
            // cheaper.
            val downscale = 0.5f
            // BlurEffect needs API 31; below it the strips are faded but not blurred. At density 3
            // the radius is 10dp = 30px × 0.5 = 15px in strip space.
            val blur = if (Build.VERSION.SDK_INT >= 31 && (upperLayer != null || lowerLayer != null)) {
                val radius = 10.dp.toPx() * downscale
                BlurEffect(radius, radius, TileMode.Clamp)
            } else null
            // With featherTopEdge the top mask stays nearly opaque through the first quarter and
            // then falls off steeply; otherwise it fades linearly. Under DstIn the mask's alpha
            // becomes the strip's alpha.
            val verticalFade = if (upperLayer == null) null else if (featherTopEdge) Brush.verticalGradient(
                0.00f to Color.Black,
                0.25f to Color.Black.copy(alpha = 0.92f),
                0.50f to Color.Black.copy(alpha = 0.58f),
                0.75f to Color.Black.copy(alpha = 0.16f),
                0.92f to Color.Black.copy(alpha = 0.02f),
                1.00f to Color.Transparent,
            ) else Brush.verticalGradient(listOf(Color.Black, Color.Transparent))
            // The bottom mask runs the other way, so the blurred copy is strongest at the bottom
            // edge.
            val bottomVerticalFade = if (lowerLayer == null) null else Brush.verticalGradient(listOf(Color.Transparent, Color.Black))
            // Feathered strips sample the capture, so it is rendered offscreen whenever one is present.
            backdrop.layer.compositingStrategy =
                if (upperLayer == null && lowerLayer == null) CompositingStrategy.Auto else CompositingStrategy.Offscreen
            // Offscreen compositing lets blur and the DstIn mask act on the strip alone instead of
            // on what is already drawn beneath it.
            fun configure(layer: GraphicsLayer?) {
                layer ?: return
                layer.compositingStrategy = CompositingStrategy.Offscreen
                layer.clip = true
                layer.renderEffect = blur
            }
            configure(upperLayer)
            configure(lowerLayer)
            // Order matters: the content is recorded into the backdrop, then drawn so it stays
            // visible, and only then can the strips read the fresh recording.
            onDrawWithContent {
                backdrop.layer.record { this@onDrawWithContent.drawContent() }
                drawLayer(backdrop.layer)
                val bottom = bottomFeather.toPx()
                // Feathers of one pixel or less are ignored.
                if (lowerLayer != null && bottomVerticalFade != null && bottom > 1f) {
                    // The bottom strip covers the last bottom pixels, so it starts at height −
                    // bottom.
                    drawGlassStrip(downscale, backdrop, lowerLayer, size.height - bottom, bottom, bottomVerticalFade)
                }
                val top = topFeather.toPx()
                if (upperLayer != null && verticalFade != null && top > 1f) {
                    drawGlassStrip(downscale, backdrop, upperLayer, 0f, top, verticalFade)
                }
            }
        }
    }
    onGloballyPositioned(correctionOrigin).drawWithCache(cache)
}

/** Samples a child region from a dedicated source layer instead of mutating the root capture. */
private fun ContentDrawScope.drawGlassStrip(
    downscale: Float,
    backdrop: GlassBackdrop,
    layer: androidx.compose.ui.graphics.layer.GraphicsLayer,
    y: Float,
    height: Float,
    verticalFade: Brush,
) {
    // Strips under 2px, or ending more than 1px below the node, are skipped. With height 800, y
    // 740 and strip height 60, the strip ends at 800 ≤ 801 and is drawn.
    if (height < 2f || y + height > size.height + 1f) return
    // At downscale 0.5, a 1080×60 strip is recorded as 540×30.
    val stripWidth = (size.width * downscale).roundToInt().coerceAtLeast(1)
    val stripHeight = (height * downscale).roundToInt().coerceAtLeast(1)
    // Inside the strip, the backdrop is shifted up by y × downscale so that rows y..y+height land
    // at its top. The finally block undoes the shift even if drawing throws.
    layer.record(this, layoutDirection, IntSize(stripWidth, stripHeight)) {
        drawContext.transform.translate(0f, -y * downscale)
        try {
            withTransform({ scale(downscale, downscale, Offset.Zero) }) { drawLayer(backdrop.layer) }
        } finally {
            drawContext.transform.translate(0f, y * downscale)
        }
        // DstIn keeps the strip's pixels only where the fade brush is opaque.
        drawRect(verticalFade, blendMode = BlendMode.DstIn)
    }
    // The strip is placed at y and scaled by 1/downscale, for example 540×30 back to 1080×60.
    drawContext.transform.translate(0f, y)
    try {
        withTransform({ scale(1f / downscale, 1f / downscale, Offset.Zero) }) { drawLayer(layer) }
    } finally {
        drawContext.transform.translate(0f, -y)
    }
}

/** Soft saturation: linear near zero, approaching ±1 for large values. */
internal fun resist(v: Float) = v / (abs(v) + 1f)

/**
 * Turns the first pointer of each gesture into press, drag and contact values on motion. On
 * release it animates them back to zero, and the graphicsLayer block maps them to scale, rotation,
 * translation and transform origin.
 */
private fun Modifier.liquidTouch(
    motion: GlassMotion,
    kind: GlassKind,
    stretch: Boolean,
): Modifier = composed {
    // The scope belongs to the composition, so a running relax animation ends when the modifier
    // leaves.
    val scope = rememberCoroutineScope()
    Modifier
        .pointerInput(stretch) {
            var relax: Job? = null
            awaitEachGesture {
                // requireUnconsumed = false lets the glass react even when a child has already
                // consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                // Cancelling stops a previous release animation from overwriting the values of the
                // new press.
                relax?.cancel()
                // coerceAtLeast(1) avoids dividing by zero before layout has given a size.
                val width = size.width.coerceAtLeast(1).toFloat()
                val height = size.height.coerceAtLeast(1).toFloat()
                // Contact point relative to the centre, in -1..1 on each axis.
                fun contactAt(position: Offset) = Offset(position.x / width * 2f - 1f, position.y / height * 2f - 1f)
                motion.contact = contactAt(down.position)
                motion.press = 1f
                while (true) {
                    // Only the first pointer is followed; the gesture ends when its id is missing
                    // from an event or it is no longer pressed.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    val drag = change.position - down.position
                    // A 100px drag across width 200 gives 0.5, softened by resist to 0.333, so
                    // drag values stay inside −1..1.
                    motion.dx = resist(drag.x / width)
                    motion.dy = resist(drag.y / height)
                    motion.contact = contactAt(change.position)
                }
                // Snapshots at release; the animation scales these fixed values instead of reading
                // ones it is itself changing.
                val press = motion.press
                val dx = motion.dx
                val dy = motion.dy
                // Ease back to rest once the finger lifts.
                relax = scope.launch {
                    // animate runs from 1 to 0, so every value reaches exactly zero at the end.
                    animate(1f, 0f) { value, _ ->
                        motion.press = press * value
                        motion.dx = dx * value
                        motion.dy = dy * value
                    }
                }
            }
        }
        .graphicsLayer {
            // Surfaces that don't stretch get a weaker response.
            val amount = kind.touch * if (stretch) 1f else 0.65f
            val press = motion.press
            val dx = motion.dx
            val dy = motion.dy
            val ax = abs(dx)
            val ay = abs(dy)
            // Pressing lifts the surface slightly.
            val grab = (if (stretch) 0.10f else 0.025f) * press
            // With dx 0.333, dy 0, press 1, stretch on and amount 1: scaleX = 1 + 0.063 + 0.10 ≈
            // 1.163 and scaleY = 1 + 0.10 ≈ 1.10. The surface widens along the pull; pulling along
            // y would thin it by 0.07 per unit.
            scaleX = 1f + (0.19f * ax + grab - 0.07f * ay) * amount
            scaleY = 1f + (0.19f * ay + grab - 0.07f * ax) * amount
            // Rotation appears only on diagonal drags, where both dx and dy are nonzero.
            rotationZ = 1.8f * dx * dy * amount
            // The offset approaches 12dp × amount as a drag value approaches ±1.
            translationX = 12.dp.toPx() * dx * amount
            translationY = 12.dp.toPx() * dy * amount
            // Anchor the transform on the side opposite the pull.
            transformOrigin = TransformOrigin(0.5f - 0.50f * dx, 0.5f - 0.50f * dy)
        }
}

/**
 * Glass background for a surface: lens glass over a captured backdrop when available, otherwise a
 * soft tint and rim. Lightweight mode draws a flat tint and a thin border only.
 */
fun Modifier.glassSurface(
    shape: Shape,
    color: Color,
    enabled: Boolean,
    opacity: Float = 0.78f,
    real: Boolean = false,
    kind: GlassKind = GlassKind.Control,
    live: GlassLive = GlassLive.None,
    // Read inside the draw block so light can follow live data without recomposition.
    lightShift: (() -> Float)? = null,
    material: GlassMaterial = GlassMaterial.Regular,
): Modifier {
    // Disabled glass leaves the modifier unchanged.
    if (!enabled) return this
    // The lightweight path skips composed, backdrop and motion. opacity only decides whether a
    // tint is drawn; Clear uses alpha 0.14 and everything else 0.94.
    if (Appearance.lightweight) {
        val tint = if (opacity > 0f) Modifier.background(color.copy(alpha = if (material == GlassMaterial.Clear) 0.14f else 0.94f)) else Modifier
        return clip(shape).then(tint).border(1.dp, Color.White.copy(alpha = 0.12f), shape)
    }
    return composed {
        // Only live or light-shifted glass can respond to motion at all.
        val dynamicGlass = live != GlassLive.None || lightShift != null
        val respondsToMotion = dynamicGlass && (LocalGlassMotion.current ?: motionEnabled())
        // A GlassMotion exists only for live surfaces; lightShift alone moves the light without
        // touch handling.
        val motion = if (respondsToMotion && live != GlassLive.None) {
            remember { GlassMotion() }
        } else null
        val ambient = LocalGlassAmbient.current
        // Real glass prefers a registry backdrop over the scene's ambient backdrop. Non-real glass
        // uses only the ambient one, which may be null.
        val backdrop = when {
            // Menus prefer the menu backdrop; every case falls back to the ambient field.
            real && kind in setOf(GlassKind.Menu, GlassKind.ContextMenu) -> GlassBackdropRegistry.forMenus ?: ambient
            real -> GlassBackdropRegistry.current ?: ambient
            else -> ambient
        }
        // GlassLive.Full is the only case that stretches.
        val interactive = motion?.let { Modifier.liquidTouch(it, kind, live == GlassLive.Full) } ?: Modifier
        // Without motion the light stays at its default direction even if a shift is supplied.
        val light = if (respondsToMotion) lightShift else null
        // Contrast comes from the nearest WithGlassContrast, or 0 without one.
        val appearance = GlassOptics(
            color, opacity, kind, material,
            Appearance.glassMatte, LocalGlassContrast.current,
        )
        // Cards and thumbs always use the soft path.
        val visibleThroughBackdrop = opacity > 0f && kind != GlassKind.Card && kind != GlassKind.Thumb
        // Refraction needs visible glass, real glass switched on, a backdrop and a resumed UI; any
        // missing condition selects softGlass.
        val refractive = visibleThroughBackdrop &&
            Appearance.realGlassActive &&
            backdrop != null &&
            uiResumed()
        // The touch modifier sits outside the glass, so its layer transform also moves the glass
        // drawing.
        interactive.then(
            if (refractive && backdrop != null) Modifier.realGlass(shape, appearance, motion, light, backdrop)
            else Modifier.softGlass(shape, appearance, motion, light)
        )
    }
}

/**
 * Returns a unit light direction. It starts from the upper left, is shifted along x by shift,
 * pulled toward the contact point in proportion to press, and tilted by drag. At rest it is
 * (−0.707, −0.707). With contact (1, 0) and press 1: x = −0.7 + 0.85 = 0.15 and y = −0.7, which
 * normalises to about (0.21, −0.98).
 */
private fun glassLight(motion: GlassMotion?, shift: Float): Offset {
    // Light comes from the upper left and follows the finger while pressed.
    val contact = (motion?.contact ?: Offset.Zero) * ((motion?.press ?: 0f) * 0.85f)
    val x = shift + -0.70f + contact.x + (motion?.dx ?: 0f) * 1.2f
    val y = contact.y + -0.70f + (motion?.dy ?: 0f) * 1.2f
    // The 0.001 floor avoids dividing by zero when the terms cancel.
    val len = sqrt(x * x + y * y).coerceAtLeast(0.001f)
    return Offset(x / len, y / len)
}

/** Cheap glass: tint, content and rim, without sampling a backdrop. */
private fun Modifier.softGlass(
    shape: Shape,
    appearance: GlassOptics,
    motion: GlassMotion?,
    lightShift: (() -> Float)?,
): Modifier = clip(shape).drawWithContent {
    // The fill goes under the content, and the rim is drawn over it.
    if (appearance.fillAlpha > 0f) drawRect(appearance.base.copy(alpha = appearance.fillAlpha))
    drawContent()
    // The outline is rebuilt each draw from the current size.
    val outline = shape.createOutline(size, layoutDirection, this)
    drawGlassRim(outline, appearance, glassLight(motion, lightShift?.invoke() ?: 0f), motion?.press ?: 0f)
}

/** Draws a soft wide glow and a thin rim whose gradient follows the light direction. */
private fun DrawScope.drawGlassRim(
    outline: androidx.compose.ui.graphics.Outline,
    appearance: GlassOptics,
    light: Offset,
    press: Float,
    strength: Float = 1f,
) {
    // The rim is skipped for degenerate sizes.
    if (size.minDimension <= 1f) return
    // Pale bases (luminance above 0.6) get a dark rim at 65 % strength; others get white. Press
    // raises the rim by up to 40 %.
    val neutral = if (appearance.base.luminance() > 0.6f) Color(0xFF14161C) else Color.White
    val rim = appearance.kind.rim * strength * (if (appearance.base.luminance() > 0.6f) 0.65f else 1f) * (1f + 0.40f * press)
    // The gradient runs from the lit side (start = centre + direction) to the opposite side. The
    // brightest stop, 0.42 × rim, faces the light, there is a 0.30 stop opposite, and the middle
    // stays dim.
    val direction = Offset(light.x * size.width / 2f, light.y * size.height / 2f)
    // The wide 5dp stroke is centred on the outline; both callers clip to the shape, so only its
    // inner half shows, as a soft glow.
    drawOutline(outline, neutral.copy(alpha = rim * 0.04f), style = Stroke(5.dp.toPx()))
    drawOutline(
        outline = outline,
        brush = Brush.linearGradient(
            0.0f to neutral.copy(alpha = min(0.42f * rim, 1f)), 0.3f to neutral.copy(alpha = rim * 0.10f),
            0.7f to neutral.copy(alpha = rim * 0.08f), 1.0f to neutral.copy(alpha = rim * 0.30f),
            start = center + direction, end = center - direction,
        ),
        style = Stroke(1.dp.toPx()),
    )
}

/** Inputs of one lens frame; light and press are quantised, so equal frames reuse the effect. */
private data class LensFrame(
    val width: Int,
    val height: Int,
    val padding: Int,
    val radius: Float,
    val depth: Float,
    val lightX: Int,
    val lightY: Int,
    val pressure: Int,
    val strength: Float,
)

/** Per-surface cache of the blur, the lens shader and the frame they were built for. */
private class LensCache {
    /**
     * The radius the cached blur was built with; a different radius forces a new blur.
     */
    var blurRadius = 0f
    var blur: android.graphics.RenderEffect? = null
    /**
     * Created once and reused; only its uniforms change between rebuilds.
     */
    var shader: RuntimeShader? = null
    /**
     * Inputs of the last rebuilt effect; an equal LensFrame skips the rebuild.
     */
    var frame: LensFrame? = null
}

/**
 * Samples the captured backdrop behind this surface at reduced resolution and renders it through an
 * AGSL lens chained with a blur (Android 13+), or through the blur alone, then adds tint and rim.
 */
@Composable
private fun Modifier.realGlass(
    shape: Shape,
    appearance: GlassOptics,
    motion: GlassMotion?,
    lightShift: (() -> Float)?,
    backdrop: GlassBackdrop,
): Modifier {
    // This surface's own padded, downscaled sample of the backdrop, carrying the blur or lens
    // render effect.
    val backdropLayer = rememberGraphicsLayer()
    // Unspecified until the first layout; until then offset is null and no backdrop is drawn into
    // the sample.
    val glassOrigin = remember { mutableStateOf(Offset.Unspecified) }
    // Any change to appearance starts a fresh cache, so the effect is rebuilt.
    val cache = remember(appearance) { LensCache() }
    val glassStrength = Appearance.glassStrength
    // glassOrigin is state read during drawing, so moving the surface redraws it with the new
    // alignment.
    val originCorrection = remember {
        { coordinates: LayoutCoordinates -> glassOrigin.value = coordinates.positionOnScreen() }
    }
    val frame: ContentDrawScope.() -> Unit = remember(appearance, shape, backdrop, backdropLayer, motion, lightShift, glassStrength, cache) {
        draw@{
            // Empty sizes skip sampling and draw only the content.
            if (size.width < 1f || size.height < 1f) {
                drawContent()
                return@draw
            }
            // Sample the backdrop at reduced resolution, padded so the blur and lens can read past the edges.
            val limitedResources = AlsalinApplication.limitedResources
            // API 33+ without limited resources samples at half resolution; otherwise at a third.
            val sampleScale = if (!limitedResources && Build.VERSION.SDK_INT > 32) 0.5f else 0.33f
            val bitmapWidth = (size.width * sampleScale).roundToInt().coerceAtLeast(1)
            val bitmapHeight = (size.height * sampleScale).roundToInt().coerceAtLeast(1)
            val resolved = appearance.matte
            // With matte 0.5 the blur is 8dp, which at density 3 with scale 0.5 is 12px. padding =
            // ceil(24 + 9) = 33 sample pixels on each side.
            val fallbackRadius = 2f + 12f * resolved
            val blurRadius = fallbackRadius.dp.toPx() * sampleScale
            val padding = ceil(blurRadius * 2f + 6.dp.toPx() * sampleScale).toInt()
            val outline = shape.createOutline(size, layoutDirection, this)
            // Only the top-left radius of a rounded outline is used; other outlines get 0. The
            // shader clamps the radius to half the smaller side.
            val radius = (outline as? androidx.compose.ui.graphics.Outline.Rounded)?.roundRect?.topLeftCornerRadius?.x ?: 0f
            // The lens band is at most 15dp, or half the smaller side, and is expressed in sample
            // pixels.
            val depth = min(size.minDimension / 2f, 15.dp.toPx()) * sampleScale
            val localOrigin = backdrop.origin
            val drawOrigin = glassOrigin.value
            // With the source at (0, 0) and this surface at (40, 300), offset is (−40, −300),
            // moving the part under the surface to the sample's origin.
            val offset = if (localOrigin == Offset.Unspecified || drawOrigin == Offset.Unspecified) null else localOrigin - drawOrigin

            // The base colour fills first, so uncaptured areas show the tint. The padding margin
            // then receives the surrounding pixels that the blur and lens read.
            backdropLayer.record(this, layoutDirection, IntSize(bitmapWidth + 2 * padding, bitmapHeight + 2 * padding)) {
                drawRect(appearance.base)
                // Shift the captured field so its on-screen position lines up with this surface.
                if (offset != null && backdrop.layer.size != IntSize.Zero) {
                    translate(padding + offset.x * sampleScale, padding + offset.y * sampleScale) {
                        withTransform({ scale(sampleScale, sampleScale, Offset.Zero) }) { drawLayer(backdrop.layer) }
                    }
                }
            }
            val light = glassLight(motion, lightShift?.invoke() ?: 0f)
            val rawPress = motion?.press ?: 0f
            val press = rawPress.coerceIn(0f, 1f)
            // Light is quantised to steps of 1/40 and press to steps of 1/20. For example, light.x
            // = −0.707 becomes −28, which the shader receives as −0.7; small motions therefore
            // reuse the cached effect.
            val nextFrame = LensFrame(
                bitmapWidth, bitmapHeight, padding, radius, depth,
                (light.x * 40f).roundToInt(), (light.y * 40f).roundToInt(),
                (press * 20f).roundToInt(),
                glassStrength,
            )
            // Below API 33, or after a shader failure, only blur changes trigger a rebuild.
            if (cache.blurRadius != blurRadius || cache.blur == null ||
                (Build.VERSION.SDK_INT >= 33 && !glassShaderUnavailable && cache.frame != nextFrame)
            ) {
                cache.frame = nextFrame
                if (cache.blur == null || cache.blurRadius != blurRadius) {
                    cache.blur = android.graphics.RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
                    cache.blurRadius = blurRadius
                }
                val blur = checkNotNull(cache.blur)

                // The shader bends samples along the rounded-rectangle distance gradient inside a
                // band depth wide, then adds bevel light, shade and a thin-film tint. In the chain
                // the blur is the inner effect, so the lens refracts the already blurred sample.
                val lens = if (Build.VERSION.SDK_INT >= 33 && !glassShaderUnavailable) {
                    runCatching {
                        val shader = cache.shader ?: RuntimeShader(GLASS_AGSL).also { cache.shader = it }
                        shader.setFloatUniform("size", bitmapWidth.toFloat(), bitmapHeight.toFloat())
                        shader.setFloatUniform("padding", padding.toFloat())
                        // The corner radius is converted into sample pixels; depth already is.
                        shader.setFloatUniform("radius", radius * sampleScale)
                        shader.setFloatUniform("depth", depth)
                        shader.setFloatUniform("rimWidth", 2.dp.toPx() * sampleScale)
                        shader.setFloatUniform("strength", 0.30f * appearance.kind.refraction * glassStrength)
                        // Quantised values are passed, so the drawing matches the frame used as
                        // the cache key.
                        shader.setFloatUniform("light", nextFrame.lightX / 40f, nextFrame.lightY / 40f)
                        shader.setFloatUniform("adapt", appearance.kind.adapt)
                        shader.setFloatUniform("press", nextFrame.pressure / 20f)
                        android.graphics.RenderEffect.createChainEffect(
                            android.graphics.RenderEffect.createRuntimeShaderEffect(shader, "content"),
                            blur,
                        )
                    }.onFailure {
                        // After a failure the shader is dropped, the global flag stops further
                        // attempts, and getOrNull leaves a blur-only effect.
                        cache.shader = null
                        glassShaderUnavailable = true
                        Log.w("LiquidGlass", "Lens unavailable, using blur", it)
                    }.getOrNull()
                } else { null }
                // The effect stays on the layer until the next rebuild.
                backdropLayer.renderEffect = (lens ?: blur).asComposeRenderEffect()
            }

            // Clear glass without a captured backdrop shows only its tint.
            if (!(appearance.clear && (offset == null || backdrop.layer.size == IntSize.Zero))) {
                // Clear glass lets the sample through partly: matte 0.5 gives alpha 0.56. Other
                // materials draw it fully opaque.
                backdropLayer.alpha = if (appearance.clear) appearance.matte * 0.28f + 0.42f else 1f
                // Scaling back by 1/sampleScale and shifting by −padding places the padded margin
                // outside the clip. For example, 33 sample pixels become 66px at scale 0.5.
                withTransform({ scale(1f / sampleScale, 1f / sampleScale, Offset.Zero) }) {
                    translate(-padding.toFloat(), -padding.toFloat()) { drawLayer(backdropLayer) }
                }
            }
            // The frost or fill tint sits over the refracted sample and under the rim and content.
            drawRect(appearance.base.copy(alpha = if (appearance.clear) appearance.fillAlpha else appearance.frostAlpha))
            // When the lens is active its own bevel lighting exists, so the vector rim is drawn at
            // 65 %.
            drawGlassRim(outline, appearance, light, press, if (cache.shader != null) 0.65f else 1f)
            drawContent()
        }
    }
    // Layout records this surface's origin before drawing, and clipping bounds both the sample and
    // the rim.
    return onGloballyPositioned(originCorrection).clip(shape).drawWithContent(frame)
}

/**
 * The search overlay needs liquid glass and glass search both enabled.
 */
val Appearance.searchOverlay: Boolean
    get() = liquidGlass && glassSearch

/** Clipped outline with a faint white border, slightly brighter under liquid glass. */
fun Modifier.glassOutline(shape: Shape, glass: Boolean): Modifier =
    clip(shape).border(1.dp, Color.White.copy(alpha = if (glass) 0.16f else 0.10f), shape)

/** Card-style glass for panels while liquid glass is on. */
fun Modifier.glassPanel(shape: Shape, color: Color): Modifier = with(Appearance) {
    // Enabled only under liquid glass; as a Card it always takes the soft path.
    glassSurface(shape, color, liquidGlass, 0.55f, kind = GlassKind.Card)
}

/** Panels are transparent under liquid glass so the glass surface shows through. */
fun panelColor(color: Color): Color = if (Appearance.liquidGlass) Color.Transparent else color

/**
 * Liquid glass replaces the given shape with 26dp rounded corners.
 */
fun panelShape(normal: Shape): Shape = if (Appearance.liquidGlass) RoundedCornerShape(26.dp) else normal

/** Clear, touch-responsive glass for controls under liquid glass; otherwise an opaque fill. */
fun Modifier.glassControl(shape: Shape, color: Color): Modifier =
    if (!Appearance.liquidGlass) background(color.copy(alpha = 1f), shape) else with(Appearance) {
        // real = false limits the backdrop to the scene's ambient one. Full live with Clear
        // material gives stretching touch and a light tint.
        glassSurface(
            shape, color, liquidGlass, 0.54f, real = false,
            live = GlassLive.Full,
            material = GlassMaterial.Clear,
        ) }
