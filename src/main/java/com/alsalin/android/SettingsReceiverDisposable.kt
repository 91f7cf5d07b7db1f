/*
 * Unregisters a broadcast receiver from the context when a Compose disposable effect is disposed.
 */
package com.alsalin.android

import android.content.BroadcastReceiver
import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SettingsReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    /**
     * runCatching discards the exception unregisterReceiver throws when the receiver is not
     * registered.
     */
    override fun dispose() { runCatching { context.unregisterReceiver(receiver) } }
}
