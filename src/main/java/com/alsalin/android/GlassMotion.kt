/*
 * Holds press and dx/dy as Compose float state, so composables that read them recompose whenever
 * they change.
 */
package com.alsalin.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job

internal class GlassMotion {
    var press by mutableFloatStateOf(0f)
    var dx by mutableFloatStateOf(0f)
    var dy by mutableFloatStateOf(0f)
    /**
     * Plain field that Compose does not observe, so changing it causes no recomposition.
     */
    var contact = Offset.Zero
    var job: Job? = null
}
