/*
 * Takes the most frequent coarse color among sampled bitmap pixels and builds the palette by
 * mixing it toward black and white; a null bitmap or no qualifying pixels keeps the gray default.
 */
package com.alsalin.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.max

fun coverPalette(bitmap: Bitmap?): CoverPalette {
    var best = Color(0xFF6F747D)
    if (bitmap != null) {
        val counts = IntArray(512)
        val first = IntArray(512)
        var n = 0
        val row = IntArray(bitmap.width)
        // The steps keep roughly 40 samples per axis, e.g. a height of 400 gives step 10; below 40
        // pixels every row is read.
        val yStep = max(1, bitmap.height / 40)
        val xStep = max(1, bitmap.width / 40)
        for (y in 0 until bitmap.height step yStep) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            for (x in 0 until bitmap.width step xStep) {
                val c = row[x]
                val r = android.graphics.Color.red(c)
                val g = android.graphics.Color.green(c)
                val b = android.graphics.Color.blue(c)
                // Skip near-black and mostly transparent pixels; bucket the rest at 3 bits per channel
                if (max(r, max(g, b)) >= 35 && android.graphics.Color.alpha(c) >= 128) {
                    // Example: r=200, g=100, b=20 gives buckets 6, 3 and 0, so k = 384 + 24 + 0 =
                    // 408.
                    val k = (r / 32 shl 6) or (g / 32 shl 3) or (b / 32)
                    // first lists each used bucket once, in the order seen; the strict > below
                    // keeps the earliest bucket on ties.
                    if (counts[k]++ == 0) first[n++] = k
                }
            }
        }
        if (n > 0) {
            var key = first[0]
            for (i in 1 until n) if (counts[first[i]] > counts[key]) key = first[i]
            best = Color(
                ((key shr 6) * 32 + 16) / 255f,
                ((key shr 3 and 7) * 32 + 16) / 255f,
                ((key and 7) * 32 + 16) / 255f,
            )
        }
    }
    return CoverPalette(
        lerp(Color.Black, best, 0.22f),
        lerp(Color.Black, best, 0.48f),
        lerp(best, Color.White, 0.65f),
        best,
    )
}
