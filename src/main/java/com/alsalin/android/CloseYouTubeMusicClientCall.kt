/*
 * Callable wrapper that closes the given YouTube Music client when invoked.
 */
package com.alsalin.android

import com.alsalin.core.source.YouTubeMusicClient

private class CloseYouTubeMusicClientCall(
    private val client: YouTubeMusicClient,
) {
    operator fun invoke() = client.close()
}
