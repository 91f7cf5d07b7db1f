package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.DeezerMusicClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private var chartsJob: Job? = null
    internal val library: LibraryStore
    internal val foreground: MutableStateFlow<Boolean>

    /**
     * Refreshes the chart playlists while the app is in foreground. A chart is only fetched again
     * when it is missing, empty or older than 6 h, unless [force] is set; a failed or empty fetch
     * keeps the previous snapshot untouched.
     */
    fun refreshCharts(force: Boolean = false) {
        // Calls made in background are ignored, not queued.
        if (!foreground.value) return
        // A refresh still running is not restarted, so a later call, even with force, is dropped.
        if (chartsJob?.isActive == true) return
        chartsJob = viewModelScope.launch(Dispatchers.IO) {
            for (chart in CHARTS) {
                val existing = library.playlists().firstOrNull { it.id == chart.id }
                val fresh = existing != null && existing.tracks.isNotEmpty() &&
                    System.currentTimeMillis() - existing.lastSyncedAt <= 6L * 3_600_000L
                if (force || !fresh) {
                    val client = DeezerMusicClient(clientConfig())
                    val tracks = try {
                        // Prefer an exact title match, then a Deezer-owned playlist containing the
                        // query, then any playlist whose title contains the query.
                        val collections = client.searchCollections(chart.query, CollectionKind.PLAYLIST, 10)
                        val best = collections.firstOrNull { it.title.equals(chart.query, ignoreCase = true) }
                            ?: collections.firstOrNull { it.title.contains(chart.query, true) && (it.owner ?: "").contains("Deezer", true) }
                            ?: collections.firstOrNull { it.title.contains(chart.query, true) }
                        // With no matching playlist this yields an empty list, so the old snapshot
                        // stays.
                        best?.let { client.collectionTracks(it) }.orEmpty()
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling viewModelScope ends the loop, rather than
                        // the Throwable catch below turning it into an empty result.
                        throw e
                    } catch (e: Throwable) {
                        emptyList()
                    } finally {
                        // Runs on success, failure and cancellation; an error while closing is
                        // dropped so it cannot replace the result or the cancellation.
                        runCatching { client.close() }
                    }
                    // A real fetch failure / empty result keeps the previous snapshot untouched.
                    if (tracks.isNotEmpty()) withContext(Dispatchers.Main.immediate) { applyChartTracks(chart, tracks) }
                }
            }
        }
    }

    /** Hands the playlist link to the transfer service. */
    fun importPlaylistLink(rawLink: String, download: Boolean = false, syncId: String? = null) {
        TransferForegroundService.startPlaylist(getApplication(), rawLink, download, syncId)
    }

}
