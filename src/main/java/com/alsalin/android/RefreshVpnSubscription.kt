/*
 * Re-fetches a profile's subscription on the IO dispatcher, then on success replaces the profile
 * list and sets a status message, or on failure sets an error message.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshVpnSubscription(
    vpnRepository: VpnSubscriptionRepository,
    profile: VpnProfile,
    vpnProfiles: MutableState<List<VpnProfile>>,
    vpnStatus: MutableState<String>,
    vpnBusy: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { vpnRepository.refresh(profile.subscriptionUrl) }
    }.onSuccess {
        vpnProfiles.value = it
        vpnStatus.value = "Подписка обновлена"
    }.onFailure { vpnStatus.value = vpnMessage(it, "Не удалось обновить подписку") }
    // Reached after either outcome, so busy is cleared on success and failure alike.
    vpnBusy.value = false
}
