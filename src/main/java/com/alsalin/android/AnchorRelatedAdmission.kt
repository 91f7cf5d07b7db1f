package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fetches [anchor]'s related songs and hands each result to [admit] in order,
 * together with [anchor] and the result's index.
 *
 * Failure-tolerant end to end: a failing or timed-out fetch, or a failure
 * while admitting, is swallowed; only cancellation propagates.
 */
private class AnchorRelatedAdmission(
    private val engine: WaveEngine,
    private val client: YouTubeMusicClient,
    private val anchor: SongInfo,
    private val admit: (SongInfo, SongInfo, Int) -> Unit,
) {
    suspend operator fun invoke() {
        val related = try {
            // Bounded by the source timeout: a Related call that hangs
            // (rather than throwing) must not stall this anchor forever.
            withTimeoutOrNull(engine.sourceTimeoutMs) { RelatedToAnchor(client, anchor)() }
        } catch (e: CancellationException) {
            // Rethrown so cancelling the wave still stops this anchor rather than being swallowed
            // as a failure.
            throw e
        } catch (e: Exception) {
            return // one anchor's related failure must not sink the rest
        }
        try {
            // A timed-out fetch yields null and admits nothing. If [admit] throws, the remaining
            // results for this anchor are skipped, but earlier admissions stand.
            for ((i, song) in (related ?: emptyList()).withIndex()) admit(song, anchor, i)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best-effort only: a failure while admitting is ignored.
        }
    }
}
