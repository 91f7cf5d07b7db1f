/*
 * Decides when songs count as the same recording, and folds duplicates from several sources into
 * one entry that lists the others as alternatives. Titles and artists are compared after
 * normalizeRecordingPart lowercases them and deletes every run of characters that are not letters
 * or digits. sameRecording and recordingKey use only that rule, while matchesSourceGroup also uses
 * source keys, artist sets and a five-second duration tolerance. groupSourceVersions walks a list
 * in order, keeps the first song of a group as the primary and gathers the rest into its
 * sourceVersions. withSourceAlternatives does the same merge when one version replaces another,
 * and the alternatives it stores have empty sourceVersions of their own.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlin.math.abs

/**
 * Whether two title/artist pairs name the same recording once case and
 * punctuation are ignored. An empty title never matches.
 */
fun sameRecording(
    titleA: String?,
    artistA: String?,
    titleB: String?,
    artistB: String?,
): Boolean {
    // Example: "Don't Stop!" by "QUEEN" and "dont stop" by "Queen" both normalize to "dontstop"
    // and "queen", so they match. A title made only of punctuation normalizes to empty and never
    // matches.
    val b = normalizeRecordingPart(titleB)
    return normalizeRecordingPart(titleA).isNotEmpty() &&
        normalizeRecordingPart(titleA) == b &&
        normalizeRecordingPart(artistA) == normalizeRecordingPart(artistB)
}

fun SongInfo.sameRecording(other: SongInfo): Boolean =
    sameRecording(songName, singers, other.songName, other.singers)

fun recordingKey(title: String?, artist: String?): Pair<String, String>? {
    val name = normalizeRecordingPart(title)
    if (name.isEmpty()) return null
    return name to normalizeRecordingPart(artist)
}

private fun normalizeRecordingPart(value: String?): String =
    (value ?: "").lowercase().replace(recordingSeparators, "")

/** Identity of a song within its source: `source:identifier`, falling back to the song name. */
fun SongInfo.key(): String = "$source:${identifier ?: songName}"
/**
 * The JvmName is needed because the extension SongInfo.key() already compiles to a static
 * key(SongInfo) in the same file class. The wrappers further down use the same pattern.
 */
@JvmName("keyOf") internal fun key(song: SongInfo) = song.key()

fun List<SongInfo>.groupSourceVersions(): List<SongInfo> {
    val groups = mutableListOf<SongInfo>()
    forEach { song ->
        val index = groups.indexOfFirst { it.matchesSourceGroup(song) }
        if (index < 0) {
            groups += song
        } else {
            val primary = groups[index]
            // Example: primary A has no alternatives. It first meets B from another source, then C
            // with A's own key. B becomes an alternative, the key filter drops C, and A stays
            // first in the list.
            val alternatives = (
                primary.sourceVersions + song + song.sourceVersions
                )
                .filter { it.key() != primary.key() }
                .distinctBy { it.key() }
                .map { it.copy(sourceVersions = emptyList()) }
            groups[index] = primary.copy(sourceVersions = alternatives)
        }
    }
    return groups
}

/**
 * Same key, already a known alternative, or same normalized title with either
 * identical artist sets or — across different sources with both durations known
 * and within 5 s — one artist set containing the other.
 */
fun SongInfo.matchesSourceGroup(other: SongInfo): Boolean {
    if (key() == other.key()) return true
    if (sourceVersions.any { it.key() == other.key() }) return true
    val title = normalizeRecordingPart(songName)
    if (title.isEmpty() || title != normalizeRecordingPart(other.songName)) return false

    val artists = Wave.artistNames(singers)
        .map(::normalizeRecordingPart)
        .toSet()
    val otherArtists = Wave.artistNames(other.singers)
        .map(::normalizeRecordingPart)
        .toSet()
    if (artists.isEmpty() || otherArtists.isEmpty()) return false
    val hasDuration = durationSeconds > 0 && other.durationSeconds > 0
    if (hasDuration && abs(durationSeconds - other.durationSeconds) > 5) return false

    // A subset of artists only counts across different sources when both durations are known. {a}
    // against {a, b} at 200 s and 203 s matches, but not when either duration is 0.
    return artists == otherArtists ||
        (
            source != other.source &&
                hasDuration &&
                (artists.containsAll(otherArtists) || otherArtists.containsAll(artists))
            )
}

fun List<SongInfo>.versionKeys(): Set<String> =
    flatMap { listOf(it.key()) + it.sourceVersions.map(SongInfo::key) }
        .toSet()

fun SongInfo.withSourceAlternatives(previous: SongInfo): SongInfo {
    val alternatives = (sourceVersions + previous + previous.sourceVersions)
        .filter { it.key() != key() }
        .distinctBy { it.key() }
        .map { it.copy(preferSource = false, sourceVersions = emptyList()) }
    return copy(sourceVersions = alternatives)
}

// Function forms of the extensions above, as most callers write them.
@JvmName("groupSourceVersionsOf") internal fun groupSourceVersions(songs: List<SongInfo>) = songs.groupSourceVersions()
@JvmName("versionKeysOf") internal fun versionKeys(songs: List<SongInfo>) = songs.versionKeys()
@JvmName("matchesSourceGroupOf") internal fun matchesSourceGroup(song: SongInfo, other: SongInfo) = song.matchesSourceGroup(other)
@JvmName("withSourceAlternativesOf") internal fun withSourceAlternatives(song: SongInfo, previous: SongInfo) = song.withSourceAlternatives(previous)

private val recordingSeparators = Regex("[^\\p{L}\\p{N}]+")
