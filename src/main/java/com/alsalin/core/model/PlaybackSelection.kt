package com.alsalin.core.model

/** A play queue and the position of the song to start with. */
data class PlaybackSelection(val songs: List<SongInfo>, val index: Int) {
    companion object {
        /**
         * The list [song] was picked from, starting at it (found as the same object, else by
         * source and identifier); a song not in the list plays alone.
         */
        fun from(song: SongInfo, songs: List<SongInfo>): PlaybackSelection {
            val index = songs.indexOf(song).takeIf { it >= 0 } ?: songs.indexOfFirst {
                it.source == song.source && it.identifier != null && it.identifier == song.identifier
            }
            return if (index >= 0) PlaybackSelection(songs, index) else PlaybackSelection(listOf(song), 0)
        }
    }
}
