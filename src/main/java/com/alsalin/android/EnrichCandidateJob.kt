package com.alsalin.android

import com.alsalin.core.model.SongInfo

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Per-candidate enrichment job. A candidate that already has a genre passes
 * through unchanged, everything else gets a fresh [EnrichCandidateFresh]
 * under [slots], falling back to the original on timeout or error.
 */
private class EnrichCandidateJob(
    private val song: SongInfo,
    private val updated: MutableMap<String, SongInfo>,
    private val engine: WaveEngine,
    private val slots: Semaphore,
) {
    suspend operator fun invoke() {
        if (!song.genre.isNullOrBlank()) {
            // Already has a genre — keep it.
            updated[engine.key(song)] = song
            return
        }
        // Only candidates that need a provider call take a permit, so ones that already have a
        // genre never wait on [slots].
        slots.withPermit {
            val enriched = try {
                // A hung provider call can't block the wave indefinitely.
                withTimeoutOrNull(engine.enrichItemTimeoutMs) {
                    EnrichCandidateFresh(engine, song)
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the wave still stops this job instead of it counting as a
                // failed enrichment.
                throw e
            } catch (e: Exception) {
                null
            }
            // A timeout or error falls back to the original, so every candidate gets an entry
            // under its key.
            updated[engine.key(song)] = enriched ?: song
        }
    }
}
