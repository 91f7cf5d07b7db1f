package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * The store generation is read once, when the build starts; recent entries are left out and the
 * seeds are the owned tracks.
 */
internal suspend fun buildWave(
    engine: WaveEngine,
    profile: TasteProfile,
    model: SearchViewModel,
    recent: Set<String>,
    seeds: List<SongInfo>
): WaveBuild = engine.build(
    profile = profile,
    generation = model.waveStore.generation,
    recent = recent,
    owned = seeds,
)
