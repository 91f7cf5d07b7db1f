/*
 * Wraps Material 3's default bottom sheet drag handle in one object-held composable lambda that
 * callers can share.
 */
package com.alsalin.android

import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.runtime.Composable

internal object ComposableSingletonsGlassMenu {
    // Default bottom sheet drag handle
    internal val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }
}
