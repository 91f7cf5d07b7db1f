package com.alsalin.android

import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.source.SoundCloudMusicClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Last-resort cover lookup: asks SoundCloud for the artwork of the track [id] on the IO dispatcher,
 * closing the client afterwards.
 */
internal class PublishSessionArtworkFallback(
    private val config: MusicClientConfig,
    private val id: String,
) {
    suspend operator fun invoke(): String? {
        return withContext(Dispatchers.IO) {
            val client = SoundCloudMusicClient(config)
            try {
                client.artworkById(id)
            } finally {
                // The client is closed in finally, so it is released even when artworkById throws
                // or the coroutine is cancelled.
                client.close()
            }
        }
    }
}
