package com.alsalin.android

/** Penalty weights keyed by track, artist, genre and tag. */
data class Penalties(
    val tracks: Map<String, Float> = emptyMap(),
    val artists: Map<String, Float> = emptyMap(),
    val genres: Map<String, Float> = emptyMap(),
    val tags: Map<String, Float> = emptyMap(),
) {
    /**
     * True only when all four maps are empty; any one entry makes it false.
     */
    val isEmpty: Boolean get() =
        tracks.isEmpty() && artists.isEmpty() && genres.isEmpty() && tags.isEmpty()
}
