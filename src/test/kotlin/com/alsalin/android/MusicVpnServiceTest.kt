package com.alsalin.android

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.alsalin.core.net.HttpClient
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Services
import stubs.StubProxy
import stubs.text

/** The VPN: the Xray service (core stand-in from stubs/) and the hourly subscription refresh. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AlsalinApplication::class)
class MusicVpnServiceTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlsalinApplication>()
    private val prefs = app.getSharedPreferences(MusicVpnService.PREFS, Context.MODE_PRIVATE)
    private val probe = URI("https://www.gstatic.com/generate_204")

    // The subscription is fetched through the stand-in proxy; later tests in this JVM expect it back.
    @Before @After
    fun useStubProxy() = MusicProxySelector.usePort(StubProxy.start())

    @Test
    fun serviceConnectsTheAppThroughXrayAndStopsBack() {
        val profiles = VpnSubscriptionRepository(app).add(SUB)
        // Ping and order as the automatic switch does: the dead server drops out.
        val pings = HashMap<String, Long>()
        runBlocking { ServerPing.pingAll(profiles) { id, ms -> synchronized(pings) { pings[id] = ms } } }
        val order = AutoSwitch.order(profiles, emptySet(), pings)
        assertEquals(setOf("Амстердам", "Франкфурт"), order.map { it.name }.toSet())

        // Before the VPN the app goes direct, where no stand-in host can be reached.
        MusicProxySelector.clear()
        val direct = MusicProxySelector.select(probe)
        MusicVpnService.start(app, order.first().id)
        val service = Robolectric.buildService(MusicVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { prefs.getString(MusicVpnService.KEY_STATE, null) == MusicVpnService.STATE_CONNECTED }
        assertTrue(prefs.getString(MusicVpnService.KEY_MESSAGE, null)!!.startsWith("Подключено · ${order.first().name} · "))

        val core = MusicProxySelector.select(probe).single().address() as InetSocketAddress
        assertNotEquals(StubProxy.port, core.port)
        assertEquals(204, HttpClient(retries = 1).get(probe.toString())?.use { it.code })

        MusicVpnService.stop(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idleUntil { MusicVpnService.STATE_DISCONNECTED in states() }
        assertEquals(listOf("connecting", "connected", "disconnected"), states())
        assertEquals(direct, MusicProxySelector.select(probe))
        assertTrue(runCatching { Socket(core.hostString, core.port).close() }.isFailure)
        service.destroy()
    }

    /** A server picked in the proxy menu while connected takes over: the menu stops the tunnel and starts the pick. */
    @Test
    fun pickWhileConnectedMovesToThePickedServer() {
        val profiles = VpnSubscriptionRepository(app).add(SUB)
        val (first, picked) = listOf("Амстердам", "Франкфурт").map { name -> profiles.single { it.name == name } }
        MusicVpnService.start(app, first.id)
        val service = Robolectric.buildService(MusicVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { prefs.getString(MusicVpnService.KEY_STATE, null) == MusicVpnService.STATE_CONNECTED }

        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AlsalinTheme { VisualIdentity(SearchViewModel(app)) } }
        listOf("Прокси", "Сервер", picked.name).forEach {
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(it))
            compose.onNodeWithText(it).performClick()
            compose.waitForIdle()
        }
        // The menu's stop, then its start once the tunnel is down.
        for (action in listOf(MusicVpnService.ACTION_STOP, MusicVpnService.ACTION_START)) {
            var intent: Intent? = null
            // The menu's state changes in a broadcast receiver; Compose's global snapshot manager
            // is bound to the first test's main thread in this JVM, so the test sends the notices.
            idleUntil {
                Snapshot.sendApplyNotifications()
                intent = shadowOf(app).nextStartedService?.takeIf { it.action == action }
                intent != null
            }
            service.withIntent(intent).startCommand(0, 2)
        }
        idleUntil { prefs.getString(MusicVpnService.KEY_MESSAGE, null).orEmpty().startsWith("Подключено · ${picked.name} · ") }
        service.destroy()
    }

    /** A state that a killed process left saved does not hold back the next automatic start. */
    @Test
    fun staleConnectedStateStillStartsTheProxy() {
        val profiles = VpnSubscriptionRepository(app).add(SUB)
        prefs.edit().putString(MusicVpnService.KEY_STATE, MusicVpnService.STATE_CONNECTED).commit()
        MusicVpnService.startIfEnabled(app, profiles)
        assertEquals(MusicVpnService.ACTION_START, shadowOf(app).nextStartedService?.action)
    }

    @Test
    fun workerScheduledAtStartRefreshesTheSubscriptions() {
        Services.extra["vpn.example"] = { text("vless://00000000-0000-0000-0000-000000000001@127.0.0.1:9?security=tls#Old") }
        try {
            assertEquals(listOf("Old"), VpnSubscriptionRepository(app).add(SUB).map { it.name })
        } finally {
            Services.extra.remove("vpn.example")
        }
        // The app schedules the refresh when it starts; it starts again once the test WorkManager stands in.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        app.onCreate()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("vpn-subscription-refresh").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        assertEquals(listOf("Амстердам", "Франкфурт", "Хельсинки"), VpnSubscriptionRepository(app).profiles.map { it.name })
        assertTrue(prefs.getLong(MusicVpnService.KEY_LAST_REFRESH, 0) > 0)
    }

    // What the service broadcast, in order.
    private fun states() = shadowOf(app).broadcastIntents.toList().filter { it.action == MusicVpnService.ACTION_STATE }
        .map { it.getStringExtra(MusicVpnService.EXTRA_STATE) }

    private companion object {
        const val SUB = "https://vpn.example/sub/stub-sub"
    }
}
