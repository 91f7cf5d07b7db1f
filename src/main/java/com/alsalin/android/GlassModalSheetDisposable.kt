/*
 * Decrements the shared MenuBlur.open counter when its effect is disposed.
 */
package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult

internal class GlassModalSheetDisposable : DisposableEffectResult {
    override fun dispose() {
        MenuBlur.open--
    }
}
