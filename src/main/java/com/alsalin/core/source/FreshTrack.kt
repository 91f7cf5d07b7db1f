package com.alsalin.core.source

import com.alsalin.core.model.SongInfo

/**
 * Refreshes [song] through a client built for its own source only.
 */
internal suspend fun ProviderCascade.freshTrack(song: SongInfo): SongInfo? {
    // The song's own source is the only entry, so no other source is used.
    val provider = MusicClient(listOf(song.source), baseConfig)
    return provider.refreshTrack(song)
}
