/*
 * An album with its artist names and tracks, and a display label joined with an em dash.
 */
package com.alsalin.core.transfer

data class YandexAlbum(
    val id: String,
    val title: String,
    val artists: List<String>,
    val tracks: List<YandexTrack> = emptyList(),
) {
    /**
     * With no artists, the label is just the title.
     */
    val label: String
        get() = listOfNotNull(artists.firstOrNull(), title).joinToString(" — ")
}
