/*
 * Callable wrapper that closes the given music client when invoked.
 */
package com.alsalin.android

import com.alsalin.core.source.MusicClient

private class CloseMusicClientCall(
    private val client: MusicClient,
) {
    operator fun invoke() = client.close()
}
