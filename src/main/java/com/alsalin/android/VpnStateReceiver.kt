/*
 * Copies VPN state broadcasts into Compose state: each matching intent updates state and message
 * from its extras and rereads the proxy flag from preferences, and a connected state also takes
 * the active profile id from preferences.
 */
package com.alsalin.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class VpnStateReceiver(
    private val vpnPrefs: SharedPreferences,
    private val vpnStateDelegate: MutableState<String>,
    private val vpnStatusDelegate: MutableState<String>,
    private val vpnEnabledDelegate: MutableState<Boolean>,
    private val vpnSelectedIdDelegate: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        // Null intents and other actions change nothing.
        if (intent == null || intent.action != "com.alsalin.android.vpn.STATE") {
            return
        }

        // Missing extras keep the current values.
        vpnStateDelegate.value = intent.getStringExtra("state") ?: vpnStateDelegate.value
        vpnStatusDelegate.value = intent.getStringExtra("message") ?: vpnStatusDelegate.value
        // Taken from preferences, not the intent; an absent key reads as true.
        vpnEnabledDelegate.value = vpnPrefs.getBoolean("proxy_enabled", true)

        // Tests the value just updated, so a broadcast with no state extra still counts if the
        // kept state is connected.
        if (vpnStateDelegate.value == "connected") {
            // A missing active_profile keeps the current selection.
            vpnSelectedIdDelegate.value = vpnPrefs.getString("active_profile", null) ?: vpnSelectedIdDelegate.value
        }
    }
}
