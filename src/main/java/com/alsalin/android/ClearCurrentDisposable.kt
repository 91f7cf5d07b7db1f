/*
 * Clears the registry's current backdrop on dispose, but only if it still points to this backdrop.
 */
package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult

class ClearCurrentDisposable(private val backdrop: GlassBackdrop) : DisposableEffectResult {
    override fun dispose() {
        if (GlassBackdropRegistry.current === backdrop) {
            GlassBackdropRegistry.current = null
        }
    }
}
