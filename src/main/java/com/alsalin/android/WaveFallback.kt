/*
 * Gets fallback wave songs by delegating to the view model's fallbackWave.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

internal suspend fun fallbackWaveSongs(model: SearchViewModel): List<SongInfo> = model.fallbackWave()
