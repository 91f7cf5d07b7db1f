/*
 * Finds a playable match for one track while holding a semaphore permit. It tries a direct stream
 * of the same track first, then the main cascade, then the optional YouTube cascade. Unless quiet,
 * it reports progress into the view model state. It returns the track's key paired with the match,
 * or null.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.ProviderCascade

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun resolvePlayableTrack(
    slots: Semaphore,
    quiet: Boolean,
    model: SearchViewModel,
    track: SongInfo,
    searchSources: Set<String>,
    originalCatalog: ProviderCascade,
    cascade: ProviderCascade,
    youtube: ProviderCascade?,
    done: AtomicInteger,
    total: Int,
    // A scoped search (the new-releases card) takes the source's catalogue entry, even a preview.
    catalogOnly: Boolean = false,
): Pair<String, SongInfo?> {
    // The permit covers only the searches and is released before the state update.
    val match =
        slots
        .withPermit {
            // The direct stream only counts when it is the very same track.
            val streamDirect =
                if (track.source == "DeezerMusicClient" && track.source in searchSources) {
                    originalCatalog.streamable(track, false).value?.takeIf {
                        it.source == track.source && it.identifier == track.identifier
                    }
                } else {
                    null
                }
            // A catalogue-only search looks up by name, singers and duration rather than the
            // transfer search.
            streamDirect
                ?: (if (catalogOnly) cascade.find(track.songName, track.singers, expectedSeconds = track.durationSeconds) else cascade.findForTransfer(track)).value
                ?: youtube?.findForTransfer(track)?.value
        }
    // In quiet mode the shared counter is not incremented.
    if (!quiet) {
        model._state.update {
            it.copy(
                importProgress = "Ссылка: ${done.incrementAndGet()} из $total",
            )
        }
    }
    return key(track) to match
}
