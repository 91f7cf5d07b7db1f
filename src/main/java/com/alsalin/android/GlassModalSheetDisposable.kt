package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult

private class GlassModalSheetDisposable : DisposableEffectResult {
    override fun dispose() {
        // Decrements the shared MenuBlur.open counter once, when this effect is disposed.
        MenuBlur.open--
    }
}
