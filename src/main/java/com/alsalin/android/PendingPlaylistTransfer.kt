package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Playlist identity and its fetched tracks awaiting transfer. */
data class PendingPlaylistTransfer(
    val playlistId: String,
    val name: String,
    val url: String,
    val download: Boolean,
    val tracks: List<SongInfo>,
)
