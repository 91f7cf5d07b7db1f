package com.alsalin.android

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$LandscapeVideoActivityKt` {
    /**
     * Empty content, shared as one instance wherever it is passed.
     */
    internal val `lambda$1601538118`: @Composable () -> Unit = { }
}
