/*
 * Unregisters a VpnMenuReceiver when a Compose disposable effect is disposed, discarding the
 * exception thrown if it was not registered.
 */
package com.alsalin.android

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class VpnReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: VpnMenuReceiver,
) : DisposableEffectResult {
    override fun dispose() { runCatching { context.unregisterReceiver(receiver) } }
}
