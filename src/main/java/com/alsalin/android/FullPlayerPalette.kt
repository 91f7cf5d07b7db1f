/*
 * Suspends to get a CoverPalette for a bitmap by delegating to coverPalette.
 */
package com.alsalin.android

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.fullPlayerPalette(source: Bitmap): CoverPalette = coverPalette(source)
