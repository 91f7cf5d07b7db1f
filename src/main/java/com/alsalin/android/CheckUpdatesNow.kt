package com.alsalin.android

/** Явная проверка обновлений из настроек. */
internal suspend fun checkUpdatesNow(services: AppServices) {
    // Passing manual = true is what sets this explicit check apart from the silent periodic one.
    services.checkUpdates(manual = true)
}
