/*
 * Searches one music client for a track's query with a 5-second timeout and flattens every value
 * list of the result into one candidate list; deduplicating by key keeps the first occurrence of
 * each key in that flattened order.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.source.isFullStream
import com.alsalin.core.transfer.YandexTrack

internal class SearchYandexTrackCall(
    private val client: MusicClient,
    private val track: YandexTrack,
) {
    // Keeps full streams and YouTube results that are not music videos, without duplicates.
    suspend operator fun invoke(): List<SongInfo> =
        client.search(track.query, timeoutMs = 5_000L)
            .values.flatten()
            .filter { isFullStream(it) || (YouTubeMusicClient.watchUrl(it) != null && it.rawData["youtubeMusicVideo"] != true) }
            .distinctBy { it.key() }
}
