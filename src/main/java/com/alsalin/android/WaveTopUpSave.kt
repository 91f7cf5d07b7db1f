/*
 * Persists an updated wave queue through the model's library.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * 把补货后的队列写回持久化波（最多 150 首）。
 */
internal class WaveTopUpSave(
    private val model: SearchViewModel,
    private val updated: List<SongInfo>,
) {
    operator fun invoke() {
        // takeLast keeps the newest end: with 200 songs, songs 51–200 are saved.
        model.library.saveWave(updated.takeLast(150))
    }
}
