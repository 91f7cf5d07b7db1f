/*
 * A playlist identified by an integer kind, with its title and tracks.
 */
package com.alsalin.core.transfer

data class YandexPlaylist(
    val kind: Int,
    val title: String,
    val tracks: List<YandexTrack>,
)
