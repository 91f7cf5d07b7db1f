package com.alsalin.android

import kotlinx.coroutines.delay

/** Фоновая проверка версии: сразу, затем раз в 5 минут. */
internal suspend fun periodicUpdateCheck(services: AppServices) {
    // This never returns normally and ends only on cancellation during delay or an exception.
    while (true) {
        services.checkUpdates(manual = false)
        delay(5 * 60 * 1000L)
    }
}
