/*
 * Posts the same update runnable to the given handler whenever a network becomes available, is
 * lost or changes capabilities, so update runs on the handler's thread rather than the callback's.
 */
package com.alsalin.android

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler

class NetworkChangeCallback(
    private val main: Handler,
    private val update: Runnable,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        main.post(update)
    }

    override fun onLost(network: Network) {
        main.post(update)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        main.post(update)
    }
}
