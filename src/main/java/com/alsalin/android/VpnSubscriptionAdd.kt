/*
 * Passes the current input text to the repository's add and returns the profiles it yields.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableState

internal suspend fun addVpnSubscriptionFromInput(
    repository: VpnSubscriptionRepository,
    inputDelegate: MutableState<String>,
) : List<VpnProfile> {
    return repository.add(inputDelegate.value)
}
