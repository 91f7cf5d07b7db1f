package com.alsalin.core.transfer

/**
 * A track of the Yandex.Music library; [durationSeconds] is 0 when unknown.
 */
data class YandexTrack(
    val id: String,
    val title: String,
    val artists: List<String>,
    val album: String?,
    val durationSeconds: Long,
) {
    /** The search text for this track: the title, then the artists ("Song A B"). */
    val query: String
        get() = (listOf(title) + artists).filter { it.isNotBlank() }.joinToString(" ")
}
