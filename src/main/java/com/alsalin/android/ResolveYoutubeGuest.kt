package com.alsalin.android

import com.alsalin.core.model.SongInfo
import music.control.ResolvedVideo

/**
 * Guest video resolve (720p, 7 s timeout) for [song]. Only runs when [tryVideo]
 * is set; otherwise returns null.
 */
internal class ResolveYoutubeGuest(
    private val tryVideo: Boolean,
    private val model: SearchViewModel,
    private val song: SongInfo,
) {
    /**
     * resolveGuestVideo is never called when tryVideo is false; callers must handle the null.
     */
    suspend operator fun invoke(): ResolvedVideo? =
        if (tryVideo) model.resolveGuestVideo(song, 720, 7_000L) else null
}
