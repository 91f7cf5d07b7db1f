package com.alsalin.core.model

import com.alsalin.core.net.CanvasMatch

/** Decides whether a song belongs to a named artist. */
object ArtistIdentity {
    /**
     * True when [name] is one of the song's credited artists ("A feat. B & C" credits A, B and C)
     * or the whole credit, compared after normalising case, diacritics and punctuation.
     */
    fun matches(song: SongInfo, name: String): Boolean {
        val wanted = CanvasMatch.normalize(name)
        if (wanted.isEmpty()) return false
        val credit = song.singers ?: return false
        return CanvasMatch.normalize(credit) == wanted || CanvasMatch.splitArtists(credit).any { it == wanted }
    }
}
