package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

// Runs one search for [seed] under a permit from [slots], bounded by queryTimeoutMs,
// then reports progress.
private suspend fun WaveEngine.runSearchStageJob(
    slots: Semaphore,
    seed: WaveSeed,
    client: MusicClient,
    sink: (SongInfo) -> Unit,
    notes: List<String>,
    profile: TasteProfile,
    knownArtists: List<String>,
    allowGlobalCatalog: Boolean,
    relaxed: Boolean,
    answered: Ref.IntRef,
    kept: Ref.IntRef,
) {
    // The permit spans search and report, capping concurrent searches at the semaphore's permit
    // count.
    slots.withPermit {
        try {
            withTimeoutOrNull(queryTimeoutMs) {
                searchStageSearch(client, seed, sink, notes, profile, knownArtists, allowGlobalCatalog, relaxed, answered, kept)
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation still propagates past the catch below.
            throw e
        } catch (e: Exception) {
            // A source that refuses or errors contributes nothing.
        }
        // Reached after success, timeout or error alike, so progress advances once per seed.
        report(progressLabel(seed))
    }
}
