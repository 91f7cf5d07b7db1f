/*
 * Summarizes one import for an account: matches from liked tracks, playlists and albums, added and
 * skipped counters, and an optional error. The counts and filtered lists recompute from allMatches
 * on every access.
 */
package com.alsalin.android

data class YandexImportReport(
    val account: String,
    val liked: List<ImportMatch> = emptyList(),
    val playlists: List<Pair<String, List<ImportMatch>>> = emptyList(),
    val artists: List<String> = emptyList(),
    val albums: List<Pair<String, List<ImportMatch>>> = emptyList(),
    val addedTracks: Int = 0,
    val addedPlaylists: Int = 0,
    val followedArtists: Int = 0,
    val skippedDuplicates: Int = 0,
    val error: String? = null,
) {
    val exact get() = allMatches().count { it.confidence == MatchConfidence.EXACT }
    val doubtful get() = allMatches().count { it.confidence == MatchConfidence.DOUBTFUL }
    val unmatched get() = allMatches().count { it.confidence == MatchConfidence.NONE }
    val total get() = allMatches().size

    /**
     * Keeps the first match per source id, so a track that is both liked and in a playlist counts
     * once, using its liked entry.
     */
    fun allMatches(): List<ImportMatch> =
        (liked + playlists.flatMap { it.second } + albums.flatMap { it.second })
            .distinctBy { it.source.id }

    fun unmatchedList() = allMatches().filter { it.confidence == MatchConfidence.NONE }
    fun doubtfulList() = allMatches().filter { it.confidence == MatchConfidence.DOUBTFUL }
}
