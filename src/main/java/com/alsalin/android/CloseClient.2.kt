package com.alsalin.android

import com.alsalin.core.source.MusicClient

private fun closeClient(client: MusicClient) {
    // Any failure from close() is swallowed, so cleanup never throws.
    runCatching { client.close() }
}
