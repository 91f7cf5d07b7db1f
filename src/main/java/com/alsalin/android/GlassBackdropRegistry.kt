package com.alsalin.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Singleton holder for the current backdrop; an overlay may publish a more local backdrop that
// takes precedence over the default for menus.
object GlassBackdropRegistry {
    var current: GlassBackdrop? by mutableStateOf(null)
    var overlay: GlassBackdrop? by mutableStateOf(null)

    /**
     * Prefers the overlay. Null only when both overlay and current are unset.
     */
    val forMenus: GlassBackdrop?
        get() = overlay ?: current
}
