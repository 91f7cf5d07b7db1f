package com.alsalin.android

import com.alsalin.core.source.YouTubeMusicClient

/** Closes the preload's YouTube Music client. */
private class PreloadWaveYoutubeCloser(private val client: YouTubeMusicClient) {
    /**
     * Releases the preload's client; call it once the preload no longer needs it.
     */
    operator fun invoke() { client.close() }
}
