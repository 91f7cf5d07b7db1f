package com.alsalin.core.source

import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.SongInfo
import com.alsalin.core.transfer.TransferTrackMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Searches the configured providers one after another and returns the first
 * acceptable candidate, together with every per-provider attempt.
 *
 *  - Providers run in the configured [sources] order, sequentially.
 *  - Each provider is wrapped in a timeout and try/catch, so a hanging or
 *    throwing service is skipped instead of blocking the whole cascade.
 */
class ProviderCascade(
    order: List<String>,
    internal val baseConfig: MusicClientConfig,
    internal val perProviderTimeoutMs: Long = 8000L,
    internal val attemptsPerProvider: Int = 2,
) {
    /** The configured source order without duplicates, limited to registered modules. */
    val sources: List<String> = order.distinct().filter { MusicClientRegistry.registeredModules.contains(it) }

    suspend fun search(
        keyword: String,
        accept: (SongInfo) -> Boolean,
    ): CascadeResult<SongInfo> = search(keyword, false, ::closeness, accept)

    /**
     * One cascade run over [sources]; the work is done by [searchCascade], which ranks the
     * accepted results of a source with [rank] (higher is better) and logs every attempt. The
     * clients block on their HTTP calls, so it runs on the IO dispatcher.
     */
    private suspend fun search(
        keyword: String,
        forTransfer: Boolean,
        rank: (SongInfo) -> Long,
        accept: (SongInfo) -> Boolean,
    ): CascadeResult<SongInfo> = withContext(Dispatchers.IO) { searchCascade(keyword, accept, rank, forTransfer) }

    suspend fun findForTransfer(track: SongInfo): CascadeResult<SongInfo> {
        val accept: (SongInfo) -> Boolean = { candidate ->
            // A candidate must be a full stream or have a YouTube watch URL, and match the track.
            (isFullStream(candidate) || YouTubeMusicClient.watchUrl(candidate) != null) &&
                TransferTrackMatch.matches(track, candidate)
        }
        val rank: (SongInfo) -> Long = { TransferTrackMatch.rank(track, it) }
        val allAttempts = mutableListOf<ProviderAttempt>()
        // Queries are tried in order, stopping at the first result not marked failed. Attempts
        // from every query tried are merged into one log.
        for (query in TransferTrackMatch.queries(track)) {
            val result = search(query, forTransfer = true, rank = rank, accept = accept)
            allAttempts += result.attempts
            if (!result.failed) return result.copy(attempts = allAttempts)
        }
        return CascadeResult(null, attempts = allAttempts)
    }

    /**
     * Best match across the configured sources:
     *  - title substring match in either direction (case-insensitive), or an
     *    exact title match when [fullTracksOnly] is set,
     *  - artist match through [ArtistIdentity] when an artist is given,
     *  - full-length streams only when [fullTracksOnly] is set,
     *  - duration: when both are known and [expectedSeconds] is above 35, reject
     *    if the difference exceeds the larger of 8s and 5%.
     *
     * @param expectedSeconds the catalog duration of the track being resolved
     *   (0 = unknown, duration filter skipped).
     */
    suspend fun find(
        title: String?,
        artist: String?,
        fullTracksOnly: Boolean = false,
        expectedSeconds: Long = 0L,
    ): CascadeResult<SongInfo> {
        // An artist of "NULL" in any case is dropped, like a blank one, from the query and the
        // filter. Artist "a" and title "b" give "a b". If both are dropped, an empty query is
        // still searched.
        val knownArtist = artist?.takeIf { it.isNotBlank() && !it.equals("NULL", true) }
        val query = listOfNotNull(
            knownArtist,
            title?.takeIf { it.isNotBlank() },
        ).joinToString(" ").trim()

        return search(query) { v ->
                val wanted = title.orEmpty().lowercase()
                val candidateTitle = v.songName.orEmpty().lowercase()
                // Without fullTracksOnly, a substring match in either direction passes, so "hello"
                // accepts "hello (live)". A blank wanted title accepts any candidate.
                val titleOk = wanted.isBlank() || candidateTitle.contains(wanted) || wanted.contains(candidateTitle)
                val artistOk = (knownArtist == null || ArtistIdentity.matches(v, knownArtist))
                val fullOk = !fullTracksOnly || isFullStream(v)
                // Duration check, in whole seconds: the tolerance is the larger of 8 and
                // expectedSeconds / 20 (integer division). For 240s, 240 / 20 = 12, so 228 to 252
                // passes. For 100s, 100 / 20 = 5, so the 8s floor applies. Candidates of 0 or less
                // are never rejected on duration.
                val durOk = expectedSeconds <= 35 || v.durationSeconds <= 0 || kotlin.math.abs(expectedSeconds - v.durationSeconds) <= kotlin.math.max(8L, expectedSeconds / 20)
                // With fullTracksOnly the trimmed, lowercased titles must be equal. A blank title
                // then never passes, because the candidate title must be non-blank.
                val sameTitle = if (fullTracksOnly) wanted.trim() == candidateTitle.trim() else titleOk
                durOk && candidateTitle.isNotBlank() && sameTitle && artistOk && fullOk
            }
    }

    /**
     * Resolve a streamable version of [song]: the song's own source first (unless
     * [skipOriginal] is set), then a search across the configured sources.
     */
    suspend fun streamable(
        song: SongInfo,
        allowPreview: Boolean = true,
        skipOriginal: Boolean = false,
    ): CascadeResult<SongInfo> = com.alsalin.core.source.streamable(song, this, allowPreview, skipOriginal)

    // ---- helpers --------------------------------------------------------

    /* Ranking of candidates within one source, higher is better: the file size, plus one when
     * the candidate has a valid download URL. */
    private fun closeness(c: SongInfo): Long =
        c.fileSizeBytes + (if (c.hasValidDownloadUrl) 1L else 0L)
}

/** True when a candidate is a full-length stream rather than a low-bitrate fallback. */
internal fun isFullStream(c: SongInfo): Boolean =
    c.hasValidDownloadUrl && isPreviewRecording(c).not()
