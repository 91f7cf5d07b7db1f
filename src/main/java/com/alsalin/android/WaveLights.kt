package com.alsalin.android

import androidx.compose.ui.graphics.Color

/** A pair of left and right colors. */
internal data class WaveLights(val left: Color, val right: Color)
