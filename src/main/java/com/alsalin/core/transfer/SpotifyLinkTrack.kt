package com.alsalin.core.transfer

/** Трек из публичной Spotify-ссылки. */
data class SpotifyLinkTrack(
    val id: String,
    val title: String,
    val artists: String,
    val album: String,
    val durationSeconds: Long,
    val coverUrl: String?,
)
