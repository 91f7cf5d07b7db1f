package com.alsalin.android

/** Content kind of the search results. */
enum class SearchKind {
    TRACKS, ALBUMS, PLAYLISTS, LYRICS;

    /**
     * Only ALBUMS and PLAYLISTS count as collections.
     */
    val isCollection: Boolean get() = this == ALBUMS || this == PLAYLISTS
}
