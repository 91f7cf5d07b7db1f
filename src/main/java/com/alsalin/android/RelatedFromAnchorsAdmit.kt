package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientRegistry
import com.alsalin.core.source.SoundCloudMusicClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

// End of relatedFromAnchors: admit up to 30 tracks found by a SoundCloud search anchored
// on [anchor]. The search is bounded by a single 6 s timeout; a timed-out search admits
// nothing. The client is closed once finished.
private suspend fun WaveEngine.relatedFromAnchorsAdmit(
    anchor: SongInfo,
    admit: (SongInfo, SongInfo, Int) -> Unit,
) {
    val sc = SoundCloudMusicClient(MusicClientRegistry.configFor("SoundCloudMusicClient", config))
    try {
        // A timed-out search yields null, which orEmpty() turns into an empty list so nothing is
        // admitted.
        val related = withTimeoutOrNull(6_000) { relatedFromAnchorsSearch(sc, anchor) }.orEmpty()
        // j is the track's rank in the results, 0 to 29.
        related.take(30).forEachIndexed { j, t -> admit(t, anchor, j) }
    } catch (e: CancellationException) {
        // Rethrown so the caller's cancellation is not swallowed below.
        throw e
    } catch (e: Exception) {
        // A failed search admits nothing.
    } finally {
        // A failing close must not mask the search outcome or a cancellation.
        runCatching { sc.close() }
    }
}
