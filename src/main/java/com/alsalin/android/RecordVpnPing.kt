/*
 * Pings one profile and stores the nullable result under its id.
 */
package com.alsalin.android

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun recordVpnPing(vpnPings: SnapshotStateMap<String, Long?>, profile: VpnProfile) {
    vpnPings[profile.id] = ServerPing.ping(profile)
}
