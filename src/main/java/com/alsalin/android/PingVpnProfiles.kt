/*
 * Pings the VPN profiles, stores each reported latency by profile id in the shared map, then
 * clears the pinging flag.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun pingVpnProfiles(
    vpnProfiles: MutableState<List<VpnProfile>>,
    vpnPings: SnapshotStateMap<String, Long?>,
    vpnPinging: MutableState<Boolean>,
) {
    ServerPing.pingAll(vpnProfiles.value) { id, ms -> vpnPings[id] = ms }
    vpnPinging.value = false
}
