/*
 * Runs a track search while holding a permit of the shared semaphore, which caps concurrent
 * searches; waiting for the permit is untimed, but a search running past 9 seconds is cancelled
 * and yields an empty list.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import com.alsalin.core.transfer.YandexTrack
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal class SearchYandexTrackWithSlots(
    private val slots: Semaphore,
    private val client: MusicClient,
) {
    suspend operator fun invoke(track: YandexTrack): List<SongInfo> =
        slots.withPermit {
            withTimeoutOrNull(9_000) { SearchYandexTrackCall(client, track).invoke() } ?: emptyList()
        }
}
