package com.alsalin.android

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

// Waits for the search jobs, polling every 100 ms. Exits early once `enough` is satisfied.
private suspend fun WaveEngine.waitForSearchJobs(
    jobs: List<Deferred<Unit>>,
    enough: () -> Boolean,
) {
    // Also stops once every job has finished, even if enough() stays false.
    while (jobs.any { it.isActive } && !enough()) {
        delay(100L)
    }
}
