/*
 * Deletes a profile through the repository and adopts the list it returns; if the deleted profile
 * was selected, it moves the selection and saves it.
 */
package com.alsalin.android

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeVpnProfile(
    vpnRepository: VpnSubscriptionRepository,
    profile: VpnProfile,
    vpnPrefs: SharedPreferences,
    vpnProfiles: MutableState<List<VpnProfile>>,
    vpnSelectedId: MutableState<String>,
) {
    vpnProfiles.value = withContext(Dispatchers.IO) { vpnRepository.remove(profile.id) }
    if (vpnSelectedId.value == profile.id) {
        // For example, removing a selected a from [a, b] selects b; an emptied list leaves an
        // empty id.
        vpnSelectedId.value = vpnProfiles.value.firstOrNull()?.id ?: ""
        vpnPrefs.edit().putString("selected_profile", vpnSelectedId.value).apply()
    }
}
