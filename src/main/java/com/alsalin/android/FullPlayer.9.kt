package com.alsalin.android

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.alsalin.core.lyrics.LyricLine

/** Binary search for the index of the lyric line active at the clock's millisecond
 *  position; -1 when the clock is before the first line. */
private fun lyricsCarouselIndex(
    clock: State<Long>,
    lines: List<LyricLine>,
): Int {
    val ms = clock.value
    var lo = 0
    var hi = lines.size
    while (lo < hi) {
        val mid = (lo + hi) / 2
        // Requires lines sorted by timeMs ascending; equal times move right, so the last of tied
        // lines wins.
        if (lines[mid].timeMs <= ms) lo = mid + 1 else hi = mid
    }
    // lo is the first line starting after ms, e.g. times 0, 1000, 2500 at 1200 ms give 1; an empty
    // list gives -1.
    return lo - 1
}

/** Returns the animated colour for a carousel line. */
private fun lyricsCarouselAccent(color: State<Color>) =
    color.value

/** Returns the animated reading-scale for a carousel line. */
private fun lyricsCarouselScale(scale: State<Float>) =
    scale.value

/** Returns the animated reading-alpha for a carousel line. */
private fun lyricsCarouselAlpha(alpha: State<Float>) =
    alpha.value

/** Returns the animated blur-dp for a carousel line. */
private fun lyricsCarouselBlur(blurDp: State<Float>) =
    blurDp.value
