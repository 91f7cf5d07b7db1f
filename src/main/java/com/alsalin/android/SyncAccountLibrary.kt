/*
 * Runs a single library sync for the token, with no repeat loop.
 */
package com.alsalin.android

internal suspend fun syncAccountLibrary(services: AppServices, token: String) {
    services.syncLibrary(token)
}
