/*
 * Copies the VPN state and status message from broadcasts into Compose state, so any readers
 * recompose.
 */
package com.alsalin.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

class VpnMenuReceiver(
    private val state: MutableState<String>,
    private val status: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Ignores a null intent or any other action.
        if (intent?.action != "com.alsalin.android.vpn.STATE") return
        // A missing extra keeps the previous value instead of clearing it.
        state.value = intent.getStringExtra("state") ?: state.value
        status.value = intent.getStringExtra("message") ?: status.value
    }
}
