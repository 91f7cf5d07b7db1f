/*
 * Builds search strings for a track and decides whether a search result is the same track. queries
 * turns one SongInfo into searches ordered from most to least specific. matches is a strict yes/no
 * test on title, artists and duration. rank scores candidates so the closest one can be picked.
 * All three rely on the same title cleaning, text normalization and artist splitting.
 */
package com.alsalin.core.transfer

import com.alsalin.core.model.SongInfo
import java.text.Normalizer
import kotlin.math.abs

object TransferTrackMatch {
    private val separators = Regex("[^\\p{L}\\p{N}]+")
    private val featured = Regex("(?i)\\s+(?:feat\\.?|ft\\.?|featuring)\\s+")
    /**
     * Splits on a comma or semicolon with any spacing, or on a space-surrounded &, x, X or ×, so
     * "A x B" splits but "Axe" stays whole.
     */
    private val credits = Regex("\\s*[,;]\\s*|\\s+(?:&|[xX×])\\s+")
    // Trailing "(из фильма ...)" / "- from the movie ..." style suffixes.
    private val soundtrack = Regex("(?iu)\\s*(?:\\(\\s*|\\[\\s*|[-–—]\\s+)(?:из\\s+(?:к|м)?фильма\\b|from\\s+(?:the\\s+)?(?:film|movie)\\b)[^()\\[\\]]+(?:\\)|\\])?\\s*$")
    /**
     * Only the matched soundtrack suffix is tested against this, never the whole title.
     */
    private val recordingLabel = Regex(
        "(?iu)\\b(?:remix|mix|edit|live|cover|acoustic|instrumental|karaoke|remaster\\w*|demo|sped\\s+up|slowed|ремикс\\p{L}*|кавер\\p{L}*|акустик\\p{L}*|караоке|лайв|концерт\\p{L}*|верси[яи])\\b",
    )
    private val cyrillic = Regex("[а-я]")
    // Latin spelling for each letter from 'а' to 'я', indexed by offset from 'а'.
    private val romanization = listOf(
        "a", "b", "v", "g", "d", "e", "zh", "z", "i", "y",
        "k", "l", "m", "n", "o", "p", "r", "s", "t", "u",
        "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e",
        "yu", "ya",
    )

    private val artistAliases = mapOf(
        "александр рыбак" to "alexander rybak",
    )

    /**
     * Gives a form that ignores case, width and punctuation: null becomes empty, ё folds to е, and
     * "Ну, да!" becomes "ну да".
     */
    private fun normalize(value: String?): String =
        Normalizer.normalize(value.orEmpty(), Normalizer.Form.NFKC)
            .lowercase()
            .replace('ё', 'е')
            .replace(separators, " ")
            .trim()

    /**
     * Featuring markers become commas first, so "A feat. B & C" yields [A, B, C]. Blank entries
     * and literal "null" entries are dropped.
     */
    private fun artistCredits(value: String?): List<String> =
        value.orEmpty()
            .replace(featured, ",")
            .split(credits)
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

    /**
     * Only lowercase а–я is replaced, so input should already be normalized, which also removes ё.
     */
    private fun latin(value: String): String =
        buildString {
            value.forEach { char ->
                when (char) {
                    in 'а'..'я' -> append(romanization[char - 'а'])
                    else -> append(char)
                }
            }
        }

    private fun artistKey(value: String): String {
        val key = normalize(value)
        // An alias entry takes priority over letter-by-letter romanization.
        return artistAliases[key] ?: latin(key)
    }

    // Drops a soundtrack suffix unless it marks a particular recording (remix, live, ...).
    private fun cleanTitle(value: String): String {
        val marker = soundtrack.find(value) ?: return value
        return if (recordingLabel.containsMatchIn(marker.value)) value
        else value.substring(0, marker.range.first).trimEnd()
    }

    fun queries(track: SongInfo): List<String> {
        val title = track.songName.orEmpty().trim()
        // An empty title gives no queries at all, even when artists are known.
        if (title.isEmpty()) return emptyList()
        val cleanedTitle = cleanTitle(title)
        val artists = artistCredits(track.singers)
        val artist = artists.firstOrNull().orEmpty()
        val album = track.album?.trim()?.takeIf { it.isNotBlank() && !it.equals("NULL", true) }
        val fullArtist = artists.joinToString(" ")
        // Null entries and duplicates are removed. A title with no suffix, no artist and no album
        // therefore collapses to a single query.
        return listOf(
            "$fullArtist $title".trim(),
            "$artist $cleanedTitle".trim(),
            cleanedTitle.takeIf { cyrillic in normalize(artist) }?.let { "${artistKey(artist)} $it" },
            album?.let { "$artist $cleanedTitle $it".trim() },
            cleanedTitle,
            title,
        ).filterNotNull().distinct()
    }

    fun matches(wanted: SongInfo, candidate: SongInfo): Boolean {
        val wantedTitle = normalize(cleanTitle(wanted.songName.orEmpty()))
        val candidateTitle = normalize(cleanTitle(candidate.songName.orEmpty()))
        // Titles must be identical after cleaning and normalizing, and a blank title never
        // matches.
        if (wantedTitle.isBlank() || wantedTitle != candidateTitle) return false
        val wantedArtists = artistCredits(wanted.singers).map(::artistKey).filter { it.isNotBlank() }
        val candidateArtists = artistCredits(candidate.singers).map(::artistKey).filter { it.isNotBlank() }
        if (wantedArtists.isEmpty() || candidateArtists.isEmpty()) return false
        val durationWithinTolerance = wanted.durationSeconds > 0L
            && candidate.durationSeconds > 0L
            && abs(wanted.durationSeconds - candidate.durationSeconds) <= 4L
        // If the wanted duration is known, the candidate's must be known and within 4 s. 200 vs
        // 203 passes, while 200 vs 205 or 200 vs 0 fails. An unknown wanted duration skips this
        // check.
        if (wanted.durationSeconds > 0L && !durationWithinTolerance) return false
        // Equal artist sets always match. Otherwise, only with durations in tolerance, the first
        // artists must agree and every candidate artist must be wanted. Wanted [a, b] accepts
        // candidate [a] but not [b].
        val artistsMatch = wantedArtists.toSet() == candidateArtists.toSet()
            || durationWithinTolerance
            && wantedArtists.first() == candidateArtists.first()
            && wantedArtists.toSet().containsAll(candidateArtists.toSet())
        return artistsMatch
    }

    fun rank(wanted: SongInfo, candidate: SongInfo): Long {
        // Higher is better. Each second of difference costs one point, and equal artist sets add
        // 10, so a 3 s gap with the same artists scores 7.
        val duration = if (wanted.durationSeconds > 0L) {
            -abs(wanted.durationSeconds - candidate.durationSeconds)
        } else 0L
        val wantedArtists = artistCredits(wanted.singers).map(::artistKey).toSet()
        val candidateArtists = artistCredits(candidate.singers).map(::artistKey).toSet()
        return duration + if (wantedArtists == candidateArtists) 10L else 0L
    }
}
