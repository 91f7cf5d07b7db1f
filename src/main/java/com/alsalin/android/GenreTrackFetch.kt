package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.YouTubeMusicClient

/**
 * Searches YouTube Music playlists for the [seed] query, takes the first one whose
 * title matches [genre] (see [Wave.genrePlaylistMatches]), and admits its leading
 * playable tracks via [admit]. A genre with no matching playlist in the results
 * contributes nothing.
 */
internal suspend fun fetchGenreTrack(
    client: YouTubeMusicClient,
    seed: WaveSeed,
    admit: (SongInfo) -> Unit,
    genre: Genre
) {
    // Only the first six playlist results are checked, and the first title match wins.
    val playlist = client.searchCollections(seed.query, CollectionKind.PLAYLIST, 6)
        .firstOrNull { Wave.genrePlaylistMatches(it.title, genre) }
        ?: return
    // Tracks without a watch URL are dropped after the cap of 15, so fewer may be admitted.
    client.collectionTracks(playlist).take(15)
        .filter { YouTubeMusicClient.watchUrl(it) != null }
        .forEach { admit(it) }
}
