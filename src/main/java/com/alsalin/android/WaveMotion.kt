package com.alsalin.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Observable animation state: a [phase] and an [energy] level, both starting at zero. */
internal class WaveMotion {
    /**
     * Backed by Compose state, so writes recompose anything that reads them.
     */
    var phase by mutableFloatStateOf(0f)
    var energy by mutableFloatStateOf(0f)
}
