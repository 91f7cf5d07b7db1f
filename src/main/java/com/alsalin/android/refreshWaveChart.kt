/*
 * Fetches chart tracks for one source, caches them with a refresh deadline one hour ahead, and
 * always closes the client afterwards.
 */
package com.alsalin.android

import android.os.SystemClock

import com.alsalin.core.source.BaseMusicClient
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.source.MusicClientRegistry

import java.util.concurrent.CancellationException

internal suspend fun SearchViewModel.refreshWaveChart(source: String, config: MusicClientConfig) {
    val client: BaseMusicClient = MusicClientRegistry.require(source, config)
    try {
        val tracks = client.chartTracks()
        // An empty result leaves the previous chart and deadline untouched.
        if (tracks.isNotEmpty()) {
            waveCharts[source] = tracks
            // The refresh interval is 60 × 60 × 1000 = 3,600,000 ms.
            nextChartRefresh[source] = SystemClock.elapsedRealtime() + 60L * 60L * 1000L
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops.
        throw error
    } catch (error: Exception) {
        // Chart loading failures are ignored.
    } finally {
        client.close()
    }
}
