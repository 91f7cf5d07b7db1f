/*
 * Imports a subscription from the input text on the IO dispatcher and publishes the returned
 * profiles. It picks the first profile when nothing is selected, clears the input, reports the
 * count and calls MusicVpnService.startIfEnabled. Any failure sets an error message instead.
 */
package com.alsalin.android

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importVpnSubscription(
    repository: VpnSubscriptionRepository,
    inputDelegate: MutableState<String>,
    preferences: SharedPreferences,
    context: Context,
    profilesDelegate: MutableState<List<VpnProfile>>,
    selectedIdDelegate: MutableState<String>,
    statusDelegate: MutableState<String>,
    busyDelegate: MutableState<Boolean>,
) {
    // Exceptions from the repository land in onFailure instead of propagating.
    runCatching {
        withContext(Dispatchers.IO) { addVpnSubscriptionFromInput(repository, inputDelegate) }
    }.onSuccess { profiles ->
        profilesDelegate.value = profiles
        if (selectedIdDelegate.value.isBlank()) {
            // An empty list leaves the selection empty and stores an empty string.
            selectedIdDelegate.value = profiles.firstOrNull()?.id.orEmpty()
            preferences.edit().putString("selected_profile", selectedIdDelegate.value).apply()
        }
        inputDelegate.value = ""
        statusDelegate.value = "Добавлено серверов: ${profiles.size}"
        MusicVpnService.startIfEnabled(context, profiles)
    }.onFailure {
        statusDelegate.value = vpnMessage(it, "Не удалось импортировать подписку")
    }
    // Runs after either branch, so busy is cleared on success and failure alike.
    busyDelegate.value = false
}
