/*
 * Dispose clears the trigger's replacedByMenu flag when a trigger exists, then decrements
 * MenuBlur.open.
 */
package com.alsalin.android

import androidx.compose.runtime.DisposableEffectResult

internal class TrackActionsGlassTriggerDisposable(
    private val trigger: MenuAnchor?,
) : DisposableEffectResult {
    override fun dispose() {
        trigger?.replacedByMenu = false
        MenuBlur.open--
    }
}
