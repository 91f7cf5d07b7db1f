/*
 * Closes a MusicClient, either directly or through a suspending wrapper.
 */
package com.alsalin.android

import com.alsalin.core.source.MusicClient

private class CloseClient(
    private val client: MusicClient,
) {
    suspend operator fun invoke() = client.close()
}

internal fun MusicClient.closeClient() {
    // runCatching swallows any exception that close throws.
    runCatching { close() }
}
