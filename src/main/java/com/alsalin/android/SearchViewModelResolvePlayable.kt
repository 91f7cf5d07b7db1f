package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.ProviderCascade
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.source.isFullStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Resolves the tracks of [tracks] that are not already playable, keeping track order.
 * Tracks sharing a key are resolved once. Unresolved tracks come back as `null`;
 * if nothing needs resolving, [tracks] is returned as is.
 *
 * At most six tracks are resolved at a time, each on Dispatchers.IO.
 */
internal suspend fun SearchViewModel.resolvePlayable(
    tracks: List<SongInfo>,
    onlySources: Set<String>?,
    enabledSources: Set<String>,
    quiet: Boolean,
): List<SongInfo?> {
    // Duplicates by key are dropped here, so three copies of one track cost a single lookup, and
    // every copy picks up that one result at the end.
    val pending = tracks.filterNot { alreadyPlayable(onlySources, it) }.distinctBy { it.key() }
    if (pending.isEmpty()) return tracks
    val clientConfig = clientConfig()
    // A scoped request searches only the requested sources that are also enabled.
    // YouTube gets a cascade of its own, apart from the other sources.
    val effective = onlySources?.intersect(enabledSources) ?: enabledSources
    val hitConcurrency = 1
    val cascade = ProviderCascade(
        effective.minus("YouTubeMusicClient").toList(), clientConfig,
        12_000L, hitConcurrency,
    )
    val youtube = if ("YouTubeMusicClient" in effective) {
        ProviderCascade(listOf("YouTubeMusicClient"), clientConfig, 12_000L, hitConcurrency)
    } else null
    val original = ProviderCascade(emptyList(), clientConfig)
    val slots = Semaphore(6)
    // Resolutions run on several IO threads at once, so the progress counter is bumped atomically.
    val searched = AtomicInteger()
    val total = pending.size
    val resolved = coroutineScope {
        pending.map { song ->
            async(Dispatchers.IO) {
                resolvePlayableTrack(slots, quiet, this@resolvePlayable, song, effective, original, cascade, youtube, searched, total, onlySources != null)
            }
        }.awaitAll().toMap()
    }
    // Playable tracks stay as they are. Any other track takes the result stored under its key, so
    // a lookup that gave null leaves every track with that key null.
    return tracks.map { if (alreadyPlayable(onlySources, it)) it else resolved[it.key()] }
}

/** Unscoped tracks with a full stream or a YouTube watch URL need no resolution. */
private fun alreadyPlayable(onlySources: Set<String>?, song: SongInfo): Boolean =
    onlySources == null && (isFullStream(song) || YouTubeMusicClient.watchUrl(song) != null)
