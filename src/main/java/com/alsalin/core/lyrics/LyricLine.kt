/*
 * One lyric line with start, optional end and word timings.
 */
package com.alsalin.core.lyrics

data class LyricLine(
    val timeMs: Long,
    val text: String,
    val endMs: Long? = null,
    val words: List<LyricWord> = emptyList(),
)
