package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * A playlist kept in [LibraryStore]. [spotifyOwner] and [spotifyId] mark a mirrored outside
 * playlist, [syncUrl] the link it is re-imported from, and [lastSyncedAt] when its tracks were
 * last fetched (0 when never).
 */
data class MusicPlaylist(
    val id: String,
    val name: String,
    val tracks: List<SongInfo> = emptyList(),
    val spotifyOwner: String? = null,
    val spotifyId: String? = null,
    val syncUrl: String? = null,
    val lastSyncedAt: Long = 0L,
) {
    /** A mirrored outside playlist: its name and order are not edited here. */
    val imported: Boolean get() = spotifyOwner != null || spotifyId != null
}

/** The user's own playlists: without the new releases and the charts, whose ids start with "xxw-". */
fun userPlaylists(playlists: List<MusicPlaylist>): List<MusicPlaylist> =
    playlists.filterNot { it.id.startsWith("xxw-") }
