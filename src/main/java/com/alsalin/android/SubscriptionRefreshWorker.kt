package com.alsalin.android

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Hourly background refresh of the stored VPN subscriptions via WorkManager.
 * It re-fetches each distinct subscription URL of the stored profiles.
 *
 * Skipped when the `auto_update` preference is off; retried when every refresh fails.
 */
class SubscriptionRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        val prefs = applicationContext.getSharedPreferences("vpn_runtime", Context.MODE_PRIVATE)
        // A missing preference counts as enabled.
        if (!prefs.getBoolean("auto_update", true)) return Result.success()

        val repository = VpnSubscriptionRepository(applicationContext)
        // A failing profile read is treated as no profiles, which returns success rather than
        // retry.
        val profiles = runCatching { repository.profiles }.getOrDefault(emptyList())
        // Duplicate URLs are fetched once; profiles without a URL are skipped.
        val urls = profiles.mapNotNull { it.subscriptionUrl }.distinct()
        if (urls.isEmpty()) return Result.success()

        var failures = 0
        urls.forEach { url ->
            runCatching { repository.refresh(url) }.onFailure { failures++ }
        }
        // last_refresh is stamped only when at least one URL refreshed.
        if (failures < urls.size) {
            prefs.edit().putLong("last_refresh", System.currentTimeMillis()).apply()
        }
        // Retry only when every URL failed; a partial failure counts as success and waits for the
        // next hourly run.
        return if (failures == urls.size) Result.retry() else Result.success()
    }

    companion object {
        private const val WORK_NAME = "vpn-subscription-refresh"

        /** Enable or cancel the periodic hourly refresh (runs only with a network connection). */
        fun apply(
            context: Context,
            enabled: Boolean,
        ) {
            val workManager = WorkManager.getInstance(context)
            if (!enabled) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            val request =
                PeriodicWorkRequest
                    .Builder(SubscriptionRefreshWorker::class.java, 1, TimeUnit.HOURS)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
            // KEEP leaves an already scheduled run in place, so calling apply again while enabled
            // does not restart the hourly period.
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
