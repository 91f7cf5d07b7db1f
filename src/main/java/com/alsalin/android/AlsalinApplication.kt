/*
 * Sets up process-wide services when the app starts and holds state shared across screens.
 * onCreate installs the proxy selector, loads sound settings, classifies the device as limited or
 * not, and sizes the cover cache from that. It then resets the stored VPN state to disconnected
 * and schedules subscription refresh from the auto_update preference. A counted ViewModelStore
 * lets several owners share one SearchViewModel.
 */
package com.alsalin.android

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration

class AlsalinApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration; no manifest provider starts it.
    override val workManagerConfiguration get() = Configuration.Builder().build()
    private val musicStore = ViewModelStore()
    /**
     * Every acquireMusic must be paired with one releaseMusic; the store, and the model in it, is
     * cleared only when this count returns to zero.
     */
    private var musicOwners = 0

    internal fun acquireMusic(): SearchViewModel {
        musicOwners += 1
        return ViewModelProvider(
            musicStore,
            ViewModelProvider.AndroidViewModelFactory(this),
        )[SearchViewModel::class.java]
    }

    internal fun releaseMusic() {
        musicOwners -= 1
        if (musicOwners == 0) musicStore.clear()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
        ) {
            CoverCache.clear()
        }
    }

    override fun onCreate() {
        super.onCreate()
        MusicProxySelector.install()
        SoundSettings.load(this)
        val manager = getSystemService(ActivityManager::class.java)
        val info = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        // Any one of three signals marks the device limited; 3L shl 30 is 3 GiB, so a 4 GiB phone
        // with memoryClass 256 that is not low-RAM is not limited.
        limitedResources = manager.isLowRamDevice ||
            manager.memoryClass < 192 ||
            info.totalMem <= 3L shl 30
        CoverCache.configure(limitedResources)
        getSharedPreferences("vpn_runtime", MODE_PRIVATE)
            .edit()
            .putString("state", "disconnected")
            .putString("message", "")
            .apply()
        val preferences = getSharedPreferences("vpn_runtime", MODE_PRIVATE)
        SubscriptionRefreshWorker.apply(
            this,
            preferences.getBoolean("auto_update", true),
        )
    }

    companion object {
        internal var limitedResources = false
            private set
    }
}
