/*
 * Checks, under Robolectric with the real AlsalinApplication, that starting the application alone
 * installs MusicProxySelector as the JVM's default proxy selector, stores "disconnected" as the
 * VPN state and schedules the subscription refresh as unique work.
 */
package com.alsalin.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.net.ProxySelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = AlsalinApplication::class)
class AlsalinApplicationTest {
    private val app = ApplicationProvider.getApplicationContext<AlsalinApplication>()

    @Test
    fun startInstallsTheProxyResetsTheVpnStateAndSchedulesTheRefresh() {
        assertSame(MusicProxySelector, ProxySelector.getDefault())
        assertEquals("disconnected", app.getSharedPreferences("vpn_runtime", Context.MODE_PRIVATE).getString("state", null))
        // get() blocks on the future; the single ENQUEUED state means exactly one entry under that
        // name, and it has not run yet.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vpn-subscription-refresh").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }
}
