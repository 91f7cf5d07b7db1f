package com.alsalin.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alsalin.core.model.SongInfo
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

private fun appleLayer(apple: Boolean, motionEnabled: Boolean, appleReveal: Float, progress: State<Float>, g: GraphicsLayerScope) {
    g.alpha = progressValue(progress)
    // At appleReveal 0 the layer sits 55% of its height lower, and at 1 it is in place.
    if (apple && motionEnabled) g.translationY = g.size.height * 0.55f * (1f - appleReveal)
}
private fun shareSong(boxScope: BoxWithConstraintsScope, song: SongInfo, context: Context) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, listOfNotNull(song.songName, song.singers).joinToString(" — "))
    }
    // NEW_TASK is needed because the context may not be an Activity. A failed start is ignored.
    runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
private fun applyCoverFlip(
    side: Dp,
    theme: PlayerTheme,
    motionEnabled: Boolean,
    coverRotation: FloatState,
    widthPx: Float,
    progress: State<Float>,
    g: GraphicsLayerScope,
) {
    val p = progressValue(progress).coerceIn(0f, 1f)
    // arc is 0 at both ends and peaks at 1 when p = 0.5, so the tilt and lift happen only
    // mid-transition.
    val arc = sin(p * PI).toFloat()
    g.cameraDistance = 18f * g.density
    val sidePx = g.run { side.toPx() }
    // A 224dp cover gives 56 / 224 = 0.25.
    val scale = if (theme == PlayerTheme.DEFAULT) (g.run { 56.dp.toPx() } / sidePx).coerceIn(0.1f, 0.5f) else 0.25f
    // The extra 360 adds one full turn on top of the current rotation.
    g.rotationY = if (motionEnabled) -(coverRotation.floatValue + 360f) * progressValue(progress) else 0f
    g.rotationZ = if (motionEnabled) -10f * arc else 0f
    g.translationY = -((1f - scale) * sidePx / 2f) * progressValue(progress) + if (motionEnabled) -g.run { 24.dp.toPx() } * arc else 0f
    g.transformOrigin = TransformOrigin(0.5f, 0.5f)
    g.scaleX = 1f - (1f - scale) * progressValue(progress)
    g.scaleY = g.scaleX
    g.translationX = -(widthPx / 2f - sidePx * scale / 2f) * progressValue(progress)
}
// Moves and widens the title from its own position toward the spot beside the small cover as p goes from 0 to 1.
private fun Modifier.titleLayout(
    endScale: Float,
    p: Float,
    stageWidthPx: MutableState<Float>,
    titleWidthPx: MutableState<Float>,
    titleOrigin: MutableState<Offset>,
    containerOrigin: MutableState<Offset>,
    stageOrigin: MutableState<Offset>,
) = layout { measurable, c ->
    val gap = 12.dp.roundToPx()
    val railSize = 56.dp.toPx()
    val reservedWidth = (widthOfStage(stageWidthPx) - railSize - gap - 36.dp.toPx() - 16.dp.toPx()).coerceAtLeast(1f)
    // At p = 1 the width is reservedWidth / endScale, so the text fits after scaling. For example,
    // 200px at endScale 0.5 gives 400px.
    val maxWidth = (widthOfTitle(titleWidthPx) + (reservedWidth / endScale - widthOfTitle(titleWidthPx)) * p).roundToInt().coerceAtLeast(1)
    val placeable = measurable.measure(Constraints(maxWidth = maxWidth))
    val start = originOfTitle(titleOrigin) - originOfContainer(containerOrigin)
    val end = originOfStage(stageOrigin) - originOfContainer(containerOrigin) + Offset(railSize + gap, (railSize - placeable.height * endScale) / 2)
    layout(c.maxWidth, c.maxHeight) {
        placeable.place(((end.x - start.x) * p + start.x).roundToInt(), ((end.y - start.y) * p + start.y).roundToInt())
    }
}
private fun saveSize(prefs: SharedPreferences, size: MutableState<Float>, value: Float) {
    setSizeState(size, value)
    prefs.edit().putFloat("size", value).apply()
}
private fun saveOpacity(prefs: SharedPreferences, opacity: MutableState<Float>, value: Float) {
    setOpacityState(opacity, value)
    prefs.edit().putFloat("opacity", value).apply()
}
private fun Modifier.fadeEdges(top: Dp, bottom: Dp) = if (Appearance.lightweight) this else graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
    drawContent()
    // Clamping to 1 avoids dividing by zero while the size is still empty.
    val h = size.height.coerceAtLeast(1f)
    // Capping each fade at 0.45 keeps t below 1 - b, so the gradient stops stay in order.
    val t = (top.toPx() / h).coerceIn(0f, 0.45f)
    val b = (bottom.toPx() / h).coerceIn(0f, 0.45f)
    // DstIn keeps the content only where the gradient is opaque. Offscreen compositing limits that
    // mask to this layer, so whatever is drawn behind stays intact.
    drawRect(Brush.verticalGradient(0f to Color.Transparent, t to Color.Black, (1f - b) to Color.Black, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
}
/**
 * The child is measured at full size but reports height × fold, so anything past that height
 * overflows.
 */
private fun Modifier.chromeFold(fold: Float) = layout { measurable, c -> val p = measurable.measure(c); layout(p.width, (p.height * fold).roundToInt()) { p.place(0, 0) } }.graphicsLayer { alpha = fold }
