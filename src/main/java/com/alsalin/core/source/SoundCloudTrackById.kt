package com.alsalin.core.source

import com.alsalin.core.model.SongInfo

/**
 * Looks up the track with [id] through [own], which must be a [SoundCloudMusicClient].
 */
internal suspend fun soundCloudTrackById(own: BaseMusicClient, id: String): SongInfo? {
    // A client of any other type throws ClassCastException here.
    return (own as SoundCloudMusicClient).trackById(id)
}
