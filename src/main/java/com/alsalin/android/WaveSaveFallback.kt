/*
 * Passes the fallback song list to the library's saveWave, suspending until it returns.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

internal suspend fun saveFallbackWave(model: SearchViewModel, fallback: List<SongInfo>) {
    model.library.saveWave(fallback)
}
