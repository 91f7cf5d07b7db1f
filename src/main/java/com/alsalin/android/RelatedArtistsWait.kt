package com.alsalin.android

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

/**
 * Waits until none of [jobs] is still active, checked by polling `isActive`
 * rather than awaiting [jobs] themselves since only completion matters here,
 * not their individual results.
 */
private class RelatedArtistsWait(private val jobs: Map<String, Deferred<List<String>>>) {
    suspend operator fun invoke() {
        // Polls every 50 ms. An empty map returns at once, and failed or cancelled jobs count as
        // finished.
        while (jobs.values.any { it.isActive }) delay(50L)
    }
}
