package com.alsalin.android

/** Looks up the names of artists related to [name]. */
private class RelatedArtistLookup(private val lookup: SimilarArtists, private val name: String) {
    /**
     * Exceptions from [lookup] propagate, so callers decide how a failed lookup is handled.
     */
    suspend operator fun invoke(): List<String> = lookup.related(name)
}
