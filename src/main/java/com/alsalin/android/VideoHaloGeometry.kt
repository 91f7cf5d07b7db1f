/*
 * Renders a white rounded rectangle with a blurred edge onto a transparent bitmap, enlarged by the
 * padding on every side so the blur is not clipped, and returns it as a Compose image.
 */
package com.alsalin.android

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

private data class VideoHaloGeometry(
    val width: Int,
    val height: Int,
    val radius: Int,
) {
    /** Margin around the rounded rect that leaves room for the blurred edge. */
    val padding: Int = (min(width, height) * 0.17f).roundToInt().coerceAtLeast(1)

    fun mask(): ImageBitmap {
        // For a 100x60 rect, padding is round(60 * 0.17) = 10, so the bitmap is 120x80 and the
        // rect spans (10,10) to (110,70).
        val output = Bitmap.createBitmap(
            width + (padding * 2),
            height + (padding * 2),
            Bitmap.Config.ARGB_8888,
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // The blur radius is 41% of the padding (4.1 for padding 10), floored at 0.5 because
            // BlurMaskFilter needs a positive radius.
            maskFilter = BlurMaskFilter(
                (padding * 0.41f).coerceAtLeast(0.5f),
                BlurMaskFilter.Blur.NORMAL,
            )
        }
        Canvas(output).drawRoundRect(
            padding.toFloat(),
            padding.toFloat(),
            (padding + width).toFloat(),
            (padding + height).toFloat(),
            radius.toFloat(),
            radius.toFloat(),
            paint,
        )
        return output.asImageBitmap()
    }
}
