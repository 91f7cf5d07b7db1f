/*
 * On dispose, puts the previous overlay back in the registry unless another backdrop has since
 * replaced this one.
 */
package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult

class RestoreOverlayDisposable(
    private val backdrop: GlassBackdrop,
    private val previous: GlassBackdrop?
) : DisposableEffectResult {
    override fun dispose() {
        if (GlassBackdropRegistry.overlay === backdrop) {
            GlassBackdropRegistry.overlay = previous
        }
    }
}
