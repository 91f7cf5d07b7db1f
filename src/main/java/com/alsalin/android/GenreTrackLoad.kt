package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

internal suspend fun WaveEngine.loadGenreTrack(
    client: YouTubeMusicClient,
    seed: WaveSeed,
    admit: (SongInfo) -> Unit,
    genre: Genre
) {
    try {
        // On timeout, withTimeoutOrNull returns null, so a slow genre stops quietly.
        withTimeoutOrNull(sourceTimeoutMs) { fetchGenreTrack(client, seed, admit, genre) }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the scope still stops this lookup.
        throw e
    } catch (_: Exception) {
        // A failed fetch for this genre is ignored; the other genres run on.
    }
}
