/*
 * Colors derived from a cover image; seed defaults to accent when omitted.
 */
package com.alsalin.android

import androidx.compose.ui.graphics.Color

data class CoverPalette(
    val background: Color,
    val surface: Color,
    val accent: Color,
    val seed: Color = accent,
)
