package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient

/**
 * Fetches the songs [client] lists as related to [anchor].
 */
internal class RelatedToAnchor(
    private val client: YouTubeMusicClient,
    private val anchor: SongInfo,
) {
    /**
     * Exceptions from [client] propagate; any timeout or fallback is the caller's job.
     */
    suspend operator fun invoke(): List<SongInfo> = client.relatedTo(anchor)
}
