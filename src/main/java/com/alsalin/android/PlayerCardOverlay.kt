/*
 * Shows a full-screen player card that grows out of an anchor rectangle and folds back into it,
 * with one fold value from 0 (open) to 1 (collapsed) driving the clip, corner radius, fade and
 * content scale. The value comes from an Animatable, or from a drag value while a vertical drag is
 * under way; settle hands the drag value to the Animatable before animating. A drag release or
 * back press either closes the card, calling onClosed after it collapses, or reopens it. A Window
 * extension makes the host window draw edge-to-edge behind transparent system bars.
 */
package com.alsalin.android

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.core.view.WindowCompat
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Used only when settle animates toward 0 (opening), over 340 ms.
 */
private val playerExpandEasing = CubicBezierEasing(0.18f, 0.76f, 0.24f, 1f)

@Composable
fun PlayerCardOverlay(anchorBounds: Rect?, fromCover: Boolean, onClosed: () -> Unit, content: @Composable (Modifier, () -> Unit) -> Unit) {
    // Fold 0 is the fully open card, 1 is collapsed onto the anchor.
    val scope = rememberCoroutineScope(); val fold = remember { Animatable(1f) }; val drag = remember { mutableStateOf<Float?>(null) }
    // Height starts at 1 so the drag math never divides by zero before the first measurement.
    val height = remember { mutableFloatStateOf(1f) }; val origin = remember { mutableStateOf(Offset.Zero) }
    val closing = remember { mutableStateOf(false) }; val density = LocalDensity.current.density; val motion = motionEnabled()
    // Progress prefers the live drag value over the animated fold and is clamped to 0..1.
    val closed by rememberUpdatedState(onClosed); val progress = { (drag.value ?: fold.value).coerceIn(0f, 1f) }
    // The closing flag makes close run once and disables both dragging and back handling while the
    // card collapses.
    val close = { if (!closing.value) { closing.value = true; scope.launch { settle(motion, fold, drag, 1f); closed() } } }
    // The card starts collapsed at 1 and opens on first composition.
    LaunchedEffect(Unit) { settle(motion, fold, drag, 0f) }; BackHandler(enabled = !closing.value, onBack = close)
    // Drag deltas are scaled by 65% of the height, so with a 2000 px box a 130 px downward drag
    // adds 0.1 to the fold.
    val dragState = rememberDraggableState { d -> drag.value = (progress() + d / (height.floatValue * 0.65f)).coerceIn(0f, 1f) }
    // On release, open is the pulled distance in pixels. With height 2000 and density 3, a pull of
    // 0.3 gives 390 px, past the 360 px threshold, so the card closes unless flung upward faster
    // than 1200 px/s. A pull of 0.1 (130 px) closes only on a downward fling above 2550 px/s.
    Box(Modifier.fillMaxSize().onSizeChanged { height.floatValue = it.height.toFloat().coerceAtLeast(1f) }
        .onGloballyPositioned { origin.value = it.positionInRoot() }.testTag("player-card")
        .draggable(
            dragState, Orientation.Vertical, enabled = !closing.value,
            onDragStarted = { drag.value = progress(); fold.stop() },
            onDragStopped = { v ->
                // Close when pulled far enough without an upward fling, or on a downward flick.
                val open = 0.65f * (progress() * height.floatValue)
                if (open >= height.floatValue * 0.18f && v > -400f * density || (open > 12f * density && v > 850f * density)) close()
                else settle(motion, fold, drag, 0f)
            },
        )) {
        // The clip rectangle is interpolated between the whole box and the anchor.
        Box(Modifier.fillMaxSize().graphicsLayer {
            // Without motion the layer stays full size while the fold simply snaps.
            val p = if (motion) progress() else 0f
            val anchor = when {
                // Anchor bounds are in root coordinates, so subtracting this box's origin makes
                // them local; zero-size bounds fall through to the fallbacks.
                anchorBounds != null && anchorBounds.width > 0f && anchorBounds.height > 0f -> anchorBounds.translate(-origin.value)
                // For example, on 1080×2400 the side is 669.6 px, centered at (205.2, 865.2).
                fromCover -> { val s = min(size.width, size.height) * 0.62f; Rect(Offset((size.width - s) / 2f, (size.height - s) / 2f), Size(s, s)) }
                else -> Rect(16.dp.toPx(), size.height - 124.dp.toPx(), size.width - 16.dp.toPx(), size.height - 72.dp.toPx())
            }
            val rect = Rect(lerp(0f, anchor.left, p), lerp(0f, anchor.top, p), lerp(size.width, anchor.right, p), lerp(size.height, anchor.bottom, p))
            // The factor 1-(1-p)² keeps square corners when open and reaches 0.75 of the full
            // radius at p = 0.5.
            val radius = (if (fromCover) 19.dp.toPx() else if (Appearance.glassMini) (anchor.bottom - anchor.top) / 2f else 12.dp.toPx()) * (1f - (1f - p) * (1f - p))
            val cornerRadius = CornerRadius(radius); shape = object : Shape { override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density) = Outline.Rounded(RoundRect(rect, cornerRadius)) }
            clip = p > 0f
            // The card stays opaque until p reaches 0.76, then fades out by p = 1; at p = 0.88 the
            // eased input is 0.5.
            alpha = 1f - FastOutSlowInEasing.transform(((p - 0.76f) / 0.24f).coerceIn(0f, 1f))
        }, contentAlignment = Alignment.TopStart) {
            // The backdrop is captured live only when both glass conditions hold and uiResumed()
            // returns true; otherwise glassLive is false.
            val backdrop = rememberGlassBackdrop(true); val glassLive = if (Appearance.realGlassActive && MenuBlur.open > 0) uiResumed() else false
            Box(Modifier.fillMaxSize().glassSource(backdrop, glassLive), contentAlignment = Alignment.TopStart) {
                content(Modifier.graphicsLayer {
                    val p = if (motion) progress() else 0f
                    // Content shrinks toward the anchor's center, or toward the same fallback
                    // positions the clip uses.
                    val focus = if (anchorBounds != null && anchorBounds.width > 0f && anchorBounds.height > 0f) anchorBounds.center - origin.value else Offset(size.width / 2f, if (fromCover) size.height / 2f else size.height - 98.dp.toPx())
                    val scale = lerp(1f, if (fromCover) 0.66f else 0.84f, p); scaleX = scale; scaleY = scale
                    // At p = 1 the content's center lands exactly on the focus point.
                    translationX = (focus.x - size.width / 2f) * p; translationY = (focus.y - size.height / 2f) * p
                }, close)
            }
        }
    }
}

// Carries an in-progress drag over into the animatable, then animates (or snaps) to the target fold.
private suspend fun settle(motion: Boolean, fold: Animatable<Float, AnimationVector1D>, drag: MutableState<Float?>, target: Float) { drag.value?.let { fold.snapTo(it) }; drag.value = null; if (motion) fold.animateTo(target, tween(if (target == 0f) 340 else 270, easing = if (target == 0f) playerExpandEasing else FastOutSlowInEasing)) else fold.snapTo(target) }

/**
 * Call on a window to let content draw under the status bar, navigation bar and display cutout.
 */
fun Window.edgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(this, false)
    // Lets the window extend beyond the screen decor limits.
    setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)); statusBarColor = Color.TRANSPARENT; navigationBarColor = Color.TRANSPARENT
    // These contrast flags exist only from API 29, so older versions skip them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { isNavigationBarContrastEnforced = false; isStatusBarContrastEnforced = false }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) attributes = attributes.apply { layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES }
}
