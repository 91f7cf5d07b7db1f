package com.alsalin.core.lyrics

/** One lyrics-capable song returned by the online search. */
data class LyricsMatch(
    /** Song title. */
    val title: String,
    /** Single display string of the artist(s) as reported by the search. */
    val artist: String,
)
