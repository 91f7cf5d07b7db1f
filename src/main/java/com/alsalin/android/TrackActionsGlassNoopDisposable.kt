/*
 * A disposable whose dispose does nothing, for effects needing no cleanup.
 */
package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult

private class TrackActionsGlassNoopDisposable : DisposableEffectResult {
    override fun dispose() {}
}
