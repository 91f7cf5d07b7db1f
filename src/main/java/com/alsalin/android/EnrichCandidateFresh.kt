package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * A candidate still missing its genre gets a fresh [WaveEngine.enrich].
 */
internal suspend fun EnrichCandidateFresh(engine: WaveEngine, song: SongInfo): SongInfo =
    engine.enrich(song)
