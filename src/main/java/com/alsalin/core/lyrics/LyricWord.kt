/*
 * Character range in the line text plus its timing.
 */
package com.alsalin.core.lyrics

data class LyricWord(
    val startOffset: Int,
    val endOffset: Int,
    val timeMs: Long,
    val endMs: Long? = null,
)
