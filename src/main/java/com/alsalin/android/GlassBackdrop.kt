package com.alsalin.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

// A backdrop render layer together with `origin`, where that layer sits on screen.
class GlassBackdrop(val layer: GraphicsLayer) {
    /**
     * Unspecified until a position is assigned. As Compose state, reads recompose when it changes.
     */
    var origin: Offset by mutableStateOf(Offset.Unspecified)
}
