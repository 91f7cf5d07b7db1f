/*
 * Normalizes titles, artist credits and album names so metadata from different sources can be
 * compared. cleanTitle strips noise tags and anything after " | ". normalize removes diacritics
 * and punctuation. splitArtists breaks credit strings on separators such as commas, "&" and
 * "feat". matches chains these steps into a strict test: the normalized title must be identical,
 * every wanted artist must be present, and albums must agree when both are known. contains offers
 * a looser two-way substring test.
 */
package com.alsalin.core.net

import java.text.Normalizer
import java.util.Locale

object CanvasMatch {
    /**
     * Matches parenthesized tags that start with words such as "official" or "from", any bracketed
     * text, and standalone phrases like "official video".
     */
    private val NOISE = Regex(
        "\\((?:from|official|lyrical|video|audio|visualizer)[^)]*\\)|" +
            "\\[[^]]*]|" +
            "\\b(?:official (?:video|audio|music video)|lyrical|full song|4k video)\\b",
        RegexOption.IGNORE_CASE,
    )
    private val ARTIST_SEPARATORS = Regex(
        "(?:\\s*,\\s*|\\s*&\\s*|\\s+×\\s+|\\s+x\\s+|\\bfeat\\.?\\b|\\bft\\.?\\b|\\bfeaturing\\b|\\bwith\\b)",
        RegexOption.IGNORE_CASE,
    )

    fun cleanTitle(raw: String?): String =
        (raw ?: "").replace(NOISE, " ")
            .substringBefore(" | ")
            .replace(Regex("\\s+"), " ")
            .trim()

    fun normalize(value: String?): String {
        val clean = Normalizer.normalize(value ?: "", Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase(Locale.ROOT)
            .replace("ё", "е")
            .replace(Regex("[^a-zа-я0-9\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
        return clean
    }

    fun splitArtists(raw: String?): List<String> =
        ARTIST_SEPARATORS.split(raw ?: "")
            .mapNotNull { normalize(it).takeIf(String::isNotBlank) }

    fun matches(
        gotTitle: String?,
        gotArtists: List<String>,
        wantTitle: String?,
        wantArtist: String?,
        wantAlbum: String? = null,
        gotAlbum: String? = null,
    ): Boolean {
        val wantedTitle = normalize(cleanTitle(wantTitle))
        // An empty wanted title skips the title check entirely.
        if (wantedTitle.isNotEmpty() && normalize(cleanTitle(gotTitle)) != wantedTitle) return false
        val wantedArtists = splitArtists(wantArtist)
        val gotSet = gotArtists.mapNotNull { normalize(it).takeIf(String::isNotBlank) }
        if (wantedArtists.isNotEmpty()) {
            if (gotSet.isEmpty()) return false
            // Each wanted artist needs an exact normalized match; extra artists on the found side
            // are allowed.
            if (wantedArtists.any { want -> gotSet.none { got -> got == want } }) return false
        }
        val wantedAlbum = normalize(cleanTitle(wantAlbum))
        val gotAlbumNorm = normalize(cleanTitle(gotAlbum))
        // Albums reject a match only when both sides are non-empty and differ.
        return wantedAlbum.isEmpty() || gotAlbumNorm.isEmpty() || wantedAlbum == gotAlbumNorm
    }

    fun contains(got: String?, want: String?): Boolean {
        val gotN = normalize(got)
        val wantN = normalize(want)
        return gotN.isNotEmpty() && wantN.isNotEmpty() &&
            (gotN == wantN || gotN.contains(wantN) || wantN.contains(gotN))
    }
}
