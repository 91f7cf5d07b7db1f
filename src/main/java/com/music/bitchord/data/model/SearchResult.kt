package com.music.bitchord.data.model

/** One row of a search response: a playable [Track] or a [Browse] entry. */
sealed interface SearchResult {
    data class Track(val song: Song) : SearchResult
    data class Browse(val item: BrowseItem) : SearchResult
}
