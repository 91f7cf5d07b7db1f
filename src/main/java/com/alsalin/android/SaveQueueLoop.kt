/*
 * Saves queued songs strictly one after another, waiting for each save job to finish before
 * starting the next.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

private class SaveQueueLoop(
    private val queue: Iterator<SongInfo>,
    private val model: SearchViewModel,
    private val transferSources: Set<String>,
) {
    suspend operator fun invoke() {
        while (queue.hasNext()) {
            val job = model.save(queue.next(), false, transferSources)
            // When save returns no job, join is skipped and the next song starts at once.
            job?.join()
        }
    }
}
