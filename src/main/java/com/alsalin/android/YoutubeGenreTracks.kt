package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches a concurrent playlist lookup for each of the top three genre seeds
 * that carries a genre; every lookup hands the playable tracks it finds to [admit].
 */
internal suspend fun CoroutineScope.loadYoutubeGenreTracks(
    profile: TasteProfile,
    generation: Int,
    engine: WaveEngine,
    client: YouTubeMusicClient,
    admit: (SongInfo) -> Unit,
) {
    val top = Wave.genreSeeds(profile, generation).take(3)
    // At most three seeds are used; seeds without a genre are skipped and do not free a slot for a
    // later seed.
    for (seed in top) {
        val genre = seed.genre ?: continue
        // Each lookup runs in the receiver scope, so this returns before the tracks arrive.
        launch { engine.loadGenreTrack(client, seed, admit, genre) }
    }
}
