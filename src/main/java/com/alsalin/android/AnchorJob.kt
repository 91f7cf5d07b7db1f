/*
 * On a cold start whose sources include YouTube Music, genre tracks from the engine go straight
 * through admit first. Then related songs for the owned anchors are fetched, filtered, and
 * admitted into the shared found, foundArtists, discoveries, anchorsByArtist and radioScores
 * state. Only the related phase runs inside runCatching, so a cold-start failure is thrown to the
 * caller instead of being returned as a failed Result.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

private suspend fun anchorJob(
    coldStart: Boolean,
    engine: WaveEngine,
    profile: TasteProfile,
    generation: Int,
    avoid: Set<String>,
    ownedKeys: Set<String>,
    blocked: Set<String>,
    found: MutableMap<String, SongInfo>,
    foundArtists: HashSet<String>,
    discoveries: Ref.IntRef,
    knownCredits: HashSet<String>,
    owned: List<SongInfo>,
    fast: Boolean,
    anchorsByArtist: MutableMap<String, MutableSet<String>>,
    radioScores: ConcurrentHashMap<String, Float>,
): Result<Unit> {
    if (coldStart) {
        // An empty sources set falls back to DEFAULT_SELECTION.
        if ((engine.sources.ifEmpty { DEFAULT_SELECTION }).contains("YouTubeMusicClient")) engine.youtubeGenreTracks(
            profile = profile,
            generation = generation,
            onTrack = {
                admit(
                    engine = engine,
                    avoid = avoid,
                    ownedKeys = ownedKeys,
                    blocked = blocked,
                    profile = profile,
                    found = found,
                    foundArtists = foundArtists,
                    discoveries = discoveries,
                    knownCredits = knownCredits,
                    song = it,
                )
            },
        )
    }
    return runCatching {
        // Fast mode passes 3 instead of 4.
        engine.relatedFromAnchors(profile, owned, generation, if (fast) 3 else 4) { related, anchor, rank ->
            val artist = Wave.artistNames(related.singers).firstOrNull()?.let(Wave::key)
            if (artist != null) {
                // Counts the distinct anchors that led to this artist, under a lock on the map
                // itself.
                val confirmations = synchronized(anchorsByArtist) {
                    val anchors = anchorsByArtist.getOrPut(artist) { mutableSetOf() }
                    // Deezer results are keyed by the anchor's artist, so two Deezer anchors by
                    // one singer confirm only once; other sources use the anchor's recording key.
                    anchors += if (related.source == "DeezerMusicClient") Wave.key(anchor.singers.orEmpty()) else Wave.recordingKey(anchor)
                    anchors.size
                }
                val anchorStyle = Wave.inferGenres(related).any { it in Wave.inferGenres(anchor) }
                val streamingRadio = related.source == "YouTubeMusicClient"
                val knownArtist = Wave.artistNames(related.singers).any { Wave.key(it) in knownCredits }
                val exactRadio = streamingRadio && rank < 5 && Wave.matchesTaste(related, profile, knownCredits)
                // Any one signal is enough: a top-five radio hit matching taste, a known artist, a
                // shared genre, or two confirmations. For example, an unknown artist with no
                // shared genre needs a second anchor.
                if (!exactRadio && !knownArtist && !anchorStyle && confirmations < 2) return@relatedFromAnchors
                // Higher-ranked radio results weigh more; accumulated score is capped
                if (streamingRadio) radioScores.merge(Wave.recordingKey(related), 1f / (1f + rank * 0.15f)) { a, b -> minOf(1.6f, a + b) }
                admit(engine, avoid, ownedKeys, blocked, profile, found, foundArtists, discoveries, knownCredits, related)
            }
        }
        // Yields Unit so the block returns Result<Unit>.
        Unit
    }
}
