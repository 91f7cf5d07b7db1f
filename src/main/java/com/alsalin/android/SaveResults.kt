package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Stores the flattened search results in the library. */
internal class SaveResults(
    private val model: SearchViewModel,
    private val flat: List<SongInfo>,
) {
    suspend operator fun invoke() {
        // An empty list is still passed to saveResults; no filtering happens here.
        model.library.saveResults(flat)
    }
}
