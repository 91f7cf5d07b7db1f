package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Panel shape that grows from the trigger's size (or a 42dp seed without a trigger)
 * to the full panel size as the progress goes from 0 to 1.
 */
internal class PanelShape(
    private val progress: Animatable<Float, AnimationVector1D>,
    private val trigger: MenuAnchor?
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density
    ): Outline {
        // Clamped so an animation overshooting past 0..1 never draws the panel larger than its
        // size or smaller than its seed.
        val p = progress.value.coerceIn(0f, 1f)

        val fallback = with(density) { 42.dp.toPx() }
        // Without a trigger both start sides fall back to the 42dp seed.
        val startW = trigger?.size?.width?.toFloat() ?: fallback
        val startH = trigger?.size?.height?.toFloat() ?: fallback

        // Linear blend from start to full: startW 42, size.width 300, p 0.5 gives 171.
        val width = (size.width - startW) * p + startW
        val height = (size.height - startH) * p + startH

        // Size is floored at 1 to avoid dividing by zero, and fractions at 0.01 to keep them above
        // zero.
        return BlobShape(
            (width / size.width.coerceAtLeast(1f)).coerceAtLeast(0.01f),
            (height / size.height.coerceAtLeast(1f)).coerceAtLeast(0.01f),
            26f
        ).createOutline(size, layoutDirection, density)
    }
}
