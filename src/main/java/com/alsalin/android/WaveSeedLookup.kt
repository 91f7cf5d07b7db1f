/*
 * Enriches metadata concurrently for at most twelve seeds lacking both genre and tags, returning
 * one Result per seed.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun lookupWaveSeeds(seeds: List<SongInfo>, model: SearchViewModel): List<Result<SongInfo>> = coroutineScope {
    // The sequence stops filtering after twelve matches; runCatching keeps one failed lookup from
    // cancelling its siblings.
    seeds.asSequence().filter { it.genre.isNullOrBlank() && it.tags.isNullOrBlank() }.take(12).toList()
        .map { seed -> async { runCatching { model.enrichMetadataNow(seed) } } }.awaitAll()
}
