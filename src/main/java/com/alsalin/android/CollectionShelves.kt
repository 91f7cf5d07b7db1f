/*
 * Builds a shelf's song list from likes, playlist tracks and downloads, deduplicated by key,
 * keeping children's songs for KIDS and songs with a real album name for ALBUMS.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

internal fun shelfTracks(
    state: MusicUiState,
    downloaded: List<SongInfo>,
    shelf: Shelf,
): List<SongInfo> {
    val local =
        (state.likes + userPlaylists(state.playlists).flatMap { it.tracks } + downloaded)
            .distinctBy { it.key() }
    return when (shelf) {
        Shelf.KIDS -> local.filter { song ->
            listOf("детск", "для детей", "детям", "children", "kids").any { needle ->
                listOf(song.genre, song.tags, song.album, song.songName).any {
                    // A null field yields false instead of matching.
                    it?.contains(needle, ignoreCase = true) == true
                }
            }
        }
        // Albums stored as the literal text "NULL" are excluded too.
        Shelf.ALBUMS -> local.filter { !it.album.isNullOrBlank() && it.album != "NULL" }
        // Other shelves have no matching tags, so nothing is selected.
        else -> emptyList()
    }
}
