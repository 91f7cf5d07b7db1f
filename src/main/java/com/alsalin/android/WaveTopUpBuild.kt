/*
 * Runs a wave build on Dispatchers.Default. It takes an engine from the model and reads the store
 * generation. Then it builds with a limit of ten, using the fresh profile, seen set, seeds and
 * given tail.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 按最新口味为后台补货新建一台 [WaveEngine] 并构建延续队列。
 */
internal class WaveTopUpBuild(
    private val model: SearchViewModel,
    private val freshProfile: TasteProfile,
    private val seen: Set<String>,
    private val freshSeeds: List<SongInfo>,
    private val tail: List<SongInfo>,
) {
    suspend operator fun invoke(): WaveBuild = withContext(Dispatchers.Default) {
        val engine = model.waveEngine(true)
        // Read once before building, so build receives the store's generation as it stood when
        // this build began.
        val startGeneration = model.waveStore.generation
        // The urgent signal cuts the build short once waitingForWave holds any value.
        engine.build(
            freshProfile, startGeneration, seen,
            limit = 10,
            owned = freshSeeds, previous = tail, urgent = {
                model.waitingForWave.value != null
            },
        )
    }
}
