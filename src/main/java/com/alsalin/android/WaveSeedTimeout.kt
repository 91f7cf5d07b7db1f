/*
 * Runs the seed lookup with an 8000 ms limit, discarding results; on timeout the lookup is
 * cancelled.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun awaitWaveSeeds(seeds: List<SongInfo>, model: SearchViewModel) {
    withTimeoutOrNull(8000L) { lookupWaveSeeds(seeds, model) }
}
