/*
 * Runs up to two concurrent related-song searches that share one YouTube Music client, which is
 * closed only after both finish.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Runs related-song lookups in parallel for the two highest-ranked anchors. */
private suspend fun WaveEngine.relatedFromAnchorsJob(
    anchors: List<SongInfo>, admit: (SongInfo, SongInfo, Int) -> Unit
) {
    val client = YouTubeMusicClient(config)
    try {
        // coroutineScope waits for every launched search, so the finally block cannot close the
        // shared client while a search is still running.
        coroutineScope {
            // take(2) starts fewer searches when fewer anchors exist.
            anchors.sortedByDescending { Wave.ownedArtistCount(it, ownedArtists) }
                .take(2).forEach { anchor ->
                    launch { anchorRelatedSearch(anchor, client, admit) }
                }
        }
    } finally { client.close() }
}
