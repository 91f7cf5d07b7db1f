/*
 * Filters profiles down to connectable protocols that have not failed and have a positive ping,
 * then ranks them by lowest ping.
 */
package com.alsalin.android

object AutoSwitch {
    private val connectable = setOf("vless", "vmess", "trojan", "shadowsocks", "ss")

    fun isConnectable(profile: VpnProfile) = profile.protocol.lowercase() in connectable

    /**
     * A missing ping counts as -1 and is dropped, so the sort's getValue always finds its key.
     */
    fun order(
        profiles: List<VpnProfile>,
        failed: Set<String>,
        pings: Map<String, Long>,
    ): List<VpnProfile> =
        profiles
            .filter { isConnectable(it) && it.id !in failed && (pings[it.id] ?: -1L) > 0 }
            .sortedBy { pings.getValue(it.id) }
}
