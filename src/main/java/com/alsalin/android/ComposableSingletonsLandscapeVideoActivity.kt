/*
 * Keeps one empty composable lambda in an object, for a content slot that should draw nothing.
 */
package com.alsalin.android

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsLandscapeVideoActivity {
    internal val emptyContent: @Composable () -> Unit = { }
}
