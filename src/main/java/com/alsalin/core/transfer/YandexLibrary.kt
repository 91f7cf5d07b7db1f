/*
 * A snapshot of an account's tracks, artist names, albums and playlists, held as read-only lists.
 */
package com.alsalin.core.transfer

data class YandexLibrary(
    val account: String,
    val tracks: List<YandexTrack>,
    val artists: List<String>,
    val albums: List<YandexAlbum>,
    val playlists: List<YandexPlaylist>,
)
