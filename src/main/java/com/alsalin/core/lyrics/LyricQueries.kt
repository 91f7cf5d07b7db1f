/*
 * Builds lyric search queries from song metadata and decides whether a search hit matches. clean
 * strips tags, normalized reduces a string to comparable words, forSong derives up to four
 * title–artist pairs, and matches compares a hit using normalized.
 */
package com.alsalin.core.lyrics

import com.alsalin.core.model.SongInfo
import java.text.Normalizer

object LyricQueries {
    /**
     * For example, "Song (Official Video) prod. X" becomes "Song": the bracket is removed first,
     * then the trailing producer credit.
     */
    fun clean(value: String): String = value
        .replace(Regex("(?i)\\s*[\\[(][^\\])]*(?:official|audio|video|lyrics|slowed|reverb|sped|boosted|prod\\.?)[^\\])]*[\\])]"), " ")
        .replace(Regex("(?i)\\s+(?:prod\\.?|produced by)\\s+.*$"), "")
        .replace(Regex("\\s+"), " ")
        .trim()

    fun normalized(value: String): String =
        Normalizer.normalize(clean(value), Normalizer.Form.NFKC)
            .lowercase()
            .replace('\u0451', '\u0435')
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    fun forSong(song: SongInfo): List<LyricQuery> {
        val title = clean(song.songName.orEmpty())
        val artist = song.singers?.takeIf { it.isNotBlank() && it != "NULL" }.orEmpty()
        val candidates = buildList {
            add(title to artist)
            // A title like "Artist - Song" is tried in both orders.
            val split = title.split(Regex("\\s+[-–—]\\s+"), limit = 2)
            if (split.size == 2) {
                add(split[1] to split[0])
                add(split[0] to split[1])
            }
            // Keeps only the first credited artist, cut at a comma, semicolon, ampersand, feat or
            // ft.
            add(title to artist.split(Regex("(?i)\\s*(?:,|;|&|\\bfeat\\.?|\\bft\\.?)\\s*")).first())
        }
        return candidates
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
            .map { LyricQuery(clean(it.first), it.second.trim()) }
            .distinct()
            .take(4)
    }

    fun matches(title: String, artist: String, hitTitle: String, hitArtist: String): Boolean {
        val t = normalized(title)
        val a = normalized(artist)
        val ht = normalized(hitTitle)
        val ha = normalized(hitArtist)
        // Titles must be equal after normalization, while artists may contain one another as whole
        // words, so "a" matches "a b".
        return t.isNotBlank() && a.isNotBlank() && t == ht && (
            a == ha ||
                " $ha ".contains(" $a ") ||
                (" $a ".contains(" $ha ") && ha.isNotBlank())
            )
    }
}
