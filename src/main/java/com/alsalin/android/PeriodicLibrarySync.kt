package com.alsalin.android

import kotlinx.coroutines.delay

/** Фоновая синхронизация библиотеки: сразу, затем раз в 15 секунд. */
internal suspend fun periodicLibrarySync(services: AppServices, session: String) {
    // This loops until cancelled, and one exception from syncLibrary ends all later syncs.
    while (true) {
        services.syncLibrary(session)
        delay(15_000)
    }
}
