/*
 * Wraps a UiModeManager contrast listener as a Compose effect result, unregistering that listener
 * from the manager on dispose.
 */
package com.alsalin.android

import android.app.UiModeManager
import androidx.compose.runtime.DisposableEffectResult

private class ContrastListenerDisposable(
  private val manager: UiModeManager,
  private val listener: UiModeManager.ContrastChangeListener,
) : DisposableEffectResult {
  override fun dispose() {
    manager.removeContrastChangeListener(listener)
  }
}
