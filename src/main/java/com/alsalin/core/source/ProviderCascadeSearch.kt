/*
 * Tries each source in turn, building a fresh client from the registry and closing it in the
 * finally block whichever way the loop exits. Every attempt is timed and appended to one shared
 * list, so the returned CascadeResult carries the whole trail on success and on failure.
 */
package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs a search for [keyword] against each source in [ProviderCascade.sources] in order, returning the
 * first [accept]able result (ranked by [rank]) among each source's own results. Each source is tried up
 * to `attemptsPerProvider` times; a timeout moves on to the next source straight away.
 */
internal suspend fun ProviderCascade.searchCascade(
    keyword: String,
    accept: (SongInfo) -> Boolean,
    rank: (SongInfo) -> Long,
    forTransfer: Boolean,
): CascadeResult<SongInfo> {
    val attempts = mutableListOf<ProviderAttempt>()
    // A blank keyword returns at once with an empty trail.
    if (keyword.isBlank()) return CascadeResult(null, null, attempts)
    for (s in sources) {
        // A source whose client cannot be built is skipped and leaves no attempt in the trail.
        val client = MusicClientRegistry.build(s, MusicClientRegistry.configFor(s, baseConfig)) ?: continue
        try {
            // A setting of zero or below still gives one attempt.
            for (attempt in 1..attemptsPerProvider.coerceAtLeast(1)) {
                val started = System.currentTimeMillis()
                var resultCount = 0
                var bestFound: SongInfo? = null
                val outcome = try {
                    val results = withTimeoutOrNull(perProviderTimeoutMs) {
                        if (forTransfer) client.search(keyword) else client.searchSongs(keyword)
                    }
                    if (results == null) {
                        ProviderOutcome.TIMEOUT
                    } else {
                        resultCount = results.size
                        // If accepted results rank 5 and 9, the one ranked 9 wins. On a tie, the
                        // first in result order is kept.
                        bestFound = results.filter(accept).maxByOrNull(rank)
                        if (bestFound != null) ProviderOutcome.OK else ProviderOutcome.EMPTY
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation by the caller stops the cascade instead of
                    // being logged as an ERROR.
                    throw e
                } catch (e: Exception) {
                    baseConfig.logger.warning("Cascade.$s >>> $keyword (${e.message})")
                    ProviderOutcome.ERROR
                }
                attempts += ProviderAttempt(s, outcome, resultCount, System.currentTimeMillis() - started)
                // The attempt is recorded before returning, so the winning attempt is in the
                // trail.
                bestFound?.let { return CascadeResult(it, s, attempts) }
                // EMPTY and ERROR retry the same source, but TIMEOUT does not.
                if (outcome == ProviderOutcome.TIMEOUT) break
            }
        } finally {
            runCatching { client.close() }
        }
    }
    return CascadeResult(null, null, attempts)
}
