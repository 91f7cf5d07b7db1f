/*
 * Immutable value pairing a Spotify item's kind, id and name with its tracks.
 */
package com.alsalin.core.transfer

data class SpotifyLink(
    val kind: String,
    val id: String,
    val name: String,
    val tracks: List<SpotifyLinkTrack>,
)
