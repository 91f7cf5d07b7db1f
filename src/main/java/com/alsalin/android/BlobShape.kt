package com.alsalin.android

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost

/**
 * Rounded rect for a box that is drawn scaled by (sx, sy).
 *
 * The radius is computed in the scaled screen coordinates, clamped to half of each
 * scaled side, and divided by the scale back into the box's own coordinates, where
 * createOutline is called.
 */
class BlobShape(
    val sx: Float,
    val sy: Float,
    val radiusDp: Float = 26f,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // Taking the minimum in scaled pixels keeps on-screen corners circular. With 52px radius,
        // a 100x40 box and sx=1, sy=2, the limits are 52, 50 and 40, so 40 wins. That gives corner
        // radii 40 and 20.
        val stable = minOf(with(density) { radiusDp.dp.toPx() }, size.width * sx / 2f, size.height * sy / 2f)
        return Outline.Rounded(
            RoundRect(
                rect = Rect(0f, 0f, size.width, size.height),
                cornerRadius = CornerRadius(
                    (stable / sx).coerceAtMost(size.width / 2f),
                    (stable / sy).coerceAtMost(size.height / 2f),
                ),
            )
        )
    }
}
