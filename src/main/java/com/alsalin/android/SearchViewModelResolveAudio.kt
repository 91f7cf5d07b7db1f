package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.source.YouTubeMusicClient.AudioStream
import java.io.IOException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Returns the preloaded AudioStream if there is one, else resolves it on a dedicated
 * client that is always closed on IO, even when cancelled.
 *
 * A failed first attempt is retried once after 500 ms, unless refreshAttempted is set.
 * I/O errors count as a failed attempt.
 */
internal suspend fun SearchViewModel.resolveAudioStream(
    preloaded: Deferred<AudioStream?>?,
    song: SongInfo,
): AudioStream? {
    preloaded?.await()?.let { return it }
    val ytm = YouTubeMusicClient(clientConfig())
    return try {
        // An IOException becomes null, so it counts as a failed attempt and gets the single retry
        // instead of escaping.
        suspend fun resolveOnce(): AudioStream? = try {
            ytm.resolveAudio(song)
        } catch (_: IOException) {
            null
        }
        resolveOnce() ?: run {
            if (!refreshAttempted) {
                delay(500)
                resolveOnce()
            } else null
        }
    } finally {
        // NonCancellable lets the client still close after the caller is cancelled, when a plain
        // withContext would abort at once.
        withContext(NonCancellable + Dispatchers.IO) { ytm.close() }
    }
}
