package com.alsalin.core.lyrics

/**
 * Decoded lyrics.
 *
 * [lines] carries the synced (timed) cues when the provider supplied them; [plain] is the
 * untimed text. [provider] is a short label of where the lyrics came from.
 */
data class Lyrics(
    val lines: List<LyricLine> = emptyList(),
    val plain: String? = null,
    val provider: String = "",
    val isInstrumental: Boolean = false,
) {
    val hasTimings: Boolean get() = lines.isNotEmpty()
    /**
     * Instrumental lyrics with no timed lines and no plain text still count as blank.
     */
    val isBlank: Boolean get() = lines.isEmpty() && plain.isNullOrBlank()
}
