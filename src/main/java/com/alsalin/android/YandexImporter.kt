/*
 * Grades songs found by a caller-supplied search against tracks from a Yandex library as EXACT,
 * DOUBTFUL or NONE. normalize folds text for comparison, score grades one candidate, best picks
 * the top-graded candidate and adds a note, and match runs best over liked tracks, playlists and
 * albums. Within one match call, results are cached by track id, so a track that appears in
 * several lists is searched only once.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.transfer.TransferTrackMatch
import com.alsalin.core.transfer.YandexLibrary
import com.alsalin.core.transfer.YandexTrack
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/** Подбор наших потоков под медиатеку Яндекса. Без молча подмены трека: точность показывается. */
object YandexImporter {
    /**
     * Null becomes empty. The text is NFKC-folded, lowercased, and ё is mapped to е. Parenthesised
     * or bracketed parts and everything from "feat." onward are removed, then each run of
     * non-letters and non-digits becomes one space. For example, "Song (Live) feat. X" becomes
     * "song".
     */
    private fun normalize(s: String?): String =
        Normalizer.normalize(s.orEmpty(), Normalizer.Form.NFKC).lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace(Regex("\\([^)]*\\)|\\[[^]]*]|feat\\..*$"), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    private fun titleOf(song: SongInfo): String = normalize(song.songName)
    private fun artistsOf(song: SongInfo): List<String> =
        Wave.artistNames(song.singers).map(::normalize)

    /**
     * The rules are tried in order, and the first that holds decides. A fuzzy title means one
     * normalized title contains the other. Artists match when the source lists no non-blank
     * artist.
     */
    fun score(source: YandexTrack, song: SongInfo): MatchConfidence {
        val wantedTitle = normalize(source.title)
        val wantedArtists = source.artists.map(::normalize).filter { it.isNotBlank() }
        val title = titleOf(song)
        val artists = artistsOf(song)
        if (wantedTitle.isBlank() || title.isBlank()) return MatchConfidence.NONE
        val exactTitle = title == wantedTitle
        val fuzzyTitle = exactTitle || title.contains(wantedTitle) || wantedTitle.contains(title)
        val artistMatch = wantedArtists.isEmpty() ||
            wantedArtists.any { wanted -> artists.any { artist -> artist == wanted ||
                artist.contains(wanted) || wanted.contains(artist) } }
        // Разница длительностей, если она известна у обеих сторон; иначе 0.
        val durationDelta = if (source.durationSeconds > 0 && song.durationSeconds > 0)
            kotlin.math.abs(source.durationSeconds - song.durationSeconds) else 0
        return when {
            TransferTrackMatch.matches(
                SongInfo(songName = source.title, singers = source.artists.joinToString(", "),
                    durationSeconds = source.durationSeconds), song,
            ) -> MatchConfidence.EXACT
            // Совпало название и автор.
            fuzzyTitle && artistMatch -> MatchConfidence.DOUBTFUL
            // Название совпало точно, длительность расходится не больше чем на 8 секунд.
            exactTitle && durationDelta <= 8 -> MatchConfidence.DOUBTFUL
            // This rule needs a delta from 1 to 40 seconds. For example, exact titles at 200 and
            // 215 seconds fail the rule above with a delta of 15, but pass here.
            fuzzyTitle && durationDelta in 1..40 -> MatchConfidence.DOUBTFUL
            else -> MatchConfidence.NONE
        }
    }

    /**
     * NONE candidates are dropped. EXACT sorts first, then the smallest duration gap, with 1 point
     * added for a valid download URL. An unknown duration scores 0 and so outranks any known gap.
     * Ties keep the candidate order: a gap of 2 without a URL and a gap of 3 with one both score
     * -2.
     */
    fun best(source: YandexTrack, candidates: List<SongInfo>): ImportMatch {
        val scored = candidates
            .map { it to score(source, it) }
            .filter { it.second != MatchConfidence.NONE }
            .sortedWith(
                compareByDescending<Pair<SongInfo, MatchConfidence>> { it.second == MatchConfidence.EXACT }
                    .thenByDescending {
                        val song = it.first
                        val delta = if (source.durationSeconds > 0 && song.durationSeconds > 0)
                            -kotlin.math.abs(source.durationSeconds - song.durationSeconds) else 0L
                        // Валидная прямая ссылка добавляет одно очко.
                        delta + if (song.hasValidDownloadUrl) 1 else 0
                    },
            )
        // If no candidate survives, only the source is passed.
        val top = scored.firstOrNull() ?: return ImportMatch(source)
        return ImportMatch(
            source = source,
            song = top.first,
            confidence = top.second,
            note = when (top.second) {
                MatchConfidence.EXACT -> "точное совпадение"
                MatchConfidence.DOUBTFUL -> "проверьте: возможна другая версия"
                MatchConfidence.NONE -> ""
            },
        )
    }

    /** Подбирает треки лайков, плейлистов и альбомов; одинаковые треки ищутся один раз. */
    suspend fun match(
        library: YandexLibrary,
        search: suspend (YandexTrack) -> List<SongInfo>,
        limit: Int = 120,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): YandexImportReport {
        val likedSource = library.tracks.take(limit)
        // The limit applies per playlist and per album, as in the report, then tracks are deduped
        // across them.
        val playlistTracks = library.playlists.flatMap { it.tracks.distinctBy(YandexTrack::id).take(limit) }.distinctBy(YandexTrack::id)
        val albumTracks = library.albums.flatMap { it.tracks.distinctBy(YandexTrack::id).take(limit) }.distinctBy(YandexTrack::id)
        val total = likedSource.size + playlistTracks.size + albumTracks.size
        var done = 0
        // A track id maps to its finished match. This makes a repeated id return the stored result
        // without a new search.
        val bySourceId = ConcurrentHashMap<String, ImportMatch>()

        // Search errors other than cancellation become an empty candidate list, so the track gets
        // an unmatched result. Cancellation is rethrown so the coroutine still stops.
        suspend fun resolve(track: YandexTrack): ImportMatch =
            bySourceId[track.id] ?: run {
                val candidates = try {
                    search(track)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                best(track, candidates).also { bySourceId[track.id] = it; done += 1; onProgress(done, total) }
            }

        // Lists are resolved one after another, liked tracks first. Playlist and album tracks
        // repeat the distinct-then-limit step used for total. Albums without tracks are left out,
        // and at most 60 artists are kept.
        return YandexImportReport(
            account = library.account,
            liked = likedSource.map { resolve(it) },
            playlists = library.playlists.map { playlist ->
                playlist.title to playlist.tracks.distinctBy(YandexTrack::id).take(limit).map { resolve(it) }
            },
            artists = library.artists.take(60),
            albums = library.albums.filter { it.tracks.isNotEmpty() }.map { album ->
                album.label to album.tracks.distinctBy(YandexTrack::id).take(limit).map { resolve(it) }
            },
        )
    }
}
