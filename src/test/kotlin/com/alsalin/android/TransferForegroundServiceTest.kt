package com.alsalin.android

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubProxy

@RunWith(RobolectricTestRunner::class)
class TransferForegroundServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AlsalinApplication>()
    private lateinit var model: SearchViewModel

    @Before
    fun setUp() {
        MusicProxySelector.usePort(StubProxy.start())
        model = app.acquireMusic()
    }

    /** Runs the service, in the foreground, for the intent the view model just started and waits until it stops itself. */
    private fun runStartedService() {
        val intent = requireNotNull(shadowOf(app).nextStartedService)
        val controller = Robolectric.buildService(TransferForegroundService::class.java, intent).create().startCommand(0, 1)
        assertEquals("music_transfer", shadowOf(controller.get()).lastForegroundNotification?.channelId)
        idleUntil(90_000) { shadowOf(controller.get()).isStoppedBySelf }
    }

    /** The Yandex library import runs in the service and ends with its report. */
    @Test
    fun yandexImportFinishesWithItsCounts() {
        model.setYandexToken("y0_stub_token")
        model.importYandexMusic()
        runStartedService()
        val report = requireNotNull(model.state.value.importReport)
        assertNull(report.error)
        assertEquals(5, report.liked.size)
        assertEquals(2, report.playlists.size)
        assertEquals(report.total, report.exact)
        assertEquals(5, model.library.likes().size)
    }

    /** A playlist link is transferred in the service; a missed track is offered for retry in a notification. */
    @Test
    fun playlistTransferFinishesWithItsCounts() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        model.importPlaylistLink("https://www.deezer.com/playlist/401")
        runStartedService()
        val result = requireNotNull(model.state.value.linkImportResult)
        val playlist = model.library.playlists().single { it.syncUrl == "https://www.deezer.com/playlist/401" }
        assertTrue(result, result.startsWith("Импортировано ${playlist.tracks.size} из 8"))

        // The stand-in catalogue has a track no source confirms: it waits for a retry.
        val pending = model.state.value.pendingPlaylistTransfers.single()
        assertEquals(8 - playlist.tracks.size, pending.tracks.size)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == "music_transfer_incomplete" }
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(TransferForegroundService.ACTION_OPEN_RETRY, open.action)
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("xxwmusic://transfer/${pending.playlistId}", open.dataString)

        model.openTransferRetry(pending.playlistId)
        model.retryPlaylistTransfer(pending.playlistId)
        runStartedService()
        val retry = requireNotNull(model.state.value.transferRetryMessage)
        assertTrue(retry, retry.startsWith("Найдено 0 из ${pending.tracks.size}"))
    }
}
