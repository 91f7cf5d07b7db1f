package com.alsalin.core.source

import com.alsalin.core.model.SongInfo

/**
 * Looks up the track with [id] through [own], which must be a [DeezerMusicClient].
 */
internal suspend fun deezerTrackById(own: BaseMusicClient, id: String): SongInfo? {
    // A client of any other type throws ClassCastException here.
    return (own as DeezerMusicClient).trackById(id)
}
