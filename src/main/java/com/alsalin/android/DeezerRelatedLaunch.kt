package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.DeezerMusicClient
import com.alsalin.core.source.MusicClientRegistry
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.cancellation.CancellationException

/** Admits up to 30 Deezer related tracks for one anchor; gives up after 6 s and ignores failures. */
private suspend fun WaveEngine.deezerRelatedLaunch(
    anchor: SongInfo, admit: (SongInfo, SongInfo, Int) -> Unit
) {
    val client = DeezerMusicClient(
        MusicClientRegistry.configFor("DeezerMusicClient", config)
    )
    try {
        // A lookup slower than 6 s yields null, which is treated as no related songs.
        val related = withTimeoutOrNull(6_000L) {
            client.relatedTo(anchor, Wave.artistNames(anchor.singers).firstOrNull())
        } ?: emptyList()
        related.take(30).forEachIndexed { i, song -> admit(song, anchor, i) }
    } catch (e: CancellationException) {
        // Rethrown so the general catch below does not swallow cancellation of the calling
        // coroutine.
        throw e
    } catch (e: Exception) {
        // A failed lookup just contributes no songs.
    } finally { runCatching { client.close() } }
}
