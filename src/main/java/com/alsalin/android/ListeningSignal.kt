/*
 * Holds one song's listening counts and timestamps as an immutable value; every count and
 * timestamp defaults to zero, so a new signal needs only the song.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

data class ListeningSignal(
    val song: SongInfo,
    val plays: Int = 0,
    val skips: Int = 0,
    val lastPlayedAt: Long = 0L,
    val shortListens: Int = 0,
    val repeats: Int = 0,
    val likes: Int = 0,
    val dislikes: Int = 0,
    val playlistAdds: Int = 0,
    val libraryAdds: Int = 0,
    val libraryRemovals: Int = 0,
    val updatedAt: Long = 0L,
    val completed: Int = 0,
    val lastListenDirection: Int = 0,
)
