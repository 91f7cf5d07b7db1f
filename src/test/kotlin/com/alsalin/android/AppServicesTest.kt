package com.alsalin.android

import android.content.ContextWrapper
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.alsalin.core.model.SongInfo
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AppServer
import stubs.StubProxy

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    private val app = ApplicationProvider.getApplicationContext<AlsalinApplication>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val opened = mutableListOf<Intent>()
    /** Stands for the activity: records what the app opens (the bot link, the installer). */
    private val activity = object : ContextWrapper(app) {
        override fun startActivity(intent: Intent) {
            opened += intent
        }
    }
    private lateinit var model: SearchViewModel

    @Before
    fun setUp() {
        MusicProxySelector.usePort(StubProxy.start())
        model = app.acquireMusic()
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> await(block: suspend () -> T): T {
        val result = scope.async { block() }
        idleUntil { result.isCompleted }
        return result.getCompleted()
    }

    /** Signs in through the bot link, the user [account] pressing Start; returns the session. */
    private fun signIn(services: AppServices, account: String): String {
        services.signIn(activity)
        idleUntil { services.pending != null }
        val link = opened.removeAt(0).data!!
        assertEquals("t.me", link.host)
        assertTrue(AppServer.confirm(link.getQueryParameter("start")!!, account))
        await { services.pollLogin(services.pending!!) }
        return requireNotNull(services.session)
    }

    /** Telegram sign-in, rename (kept across restarts) and sign-out, which ends the session on the server. */
    @Test
    fun signInRenameAndSignOut() {
        val services = AppServices(app, scope, model)
        val session = signIn(services, "5550001")
        assertEquals("Тестовый Пользователь", services.nickname)
        assertTrue(services.profile!!.optString("avatar").isNotEmpty())

        services.rename("  Слушатель  ")
        assertEquals("Слушатель", AppServices(app, scope, model).nickname)

        services.signOut()
        assertNull(services.session)
        assertNull(services.profile)
        idleUntil { await { request("/api/library/sync", JSONObject(), session) }.first == 401 }
    }

    /** A sync sends a new like; a removal made on another device comes back in the answer. */
    @Test
    fun syncSendsAChangeAndAppliesTheAnswer() {
        val services = AppServices(app, scope, model)
        val session = signIn(services, "5550002")
        val song = SongInfo(source = "DeezerMusicClient", identifier = "301", songName = "Ледокол", singers = "Стенд")
        // Straight into the store: the view model's like would also start a metadata lookup that
        // edits the entry later, and a local edit outweighs the other device's removal.
        assertTrue(model.library.addLike(song))
        await { services.syncLibrary(session) }
        assertEquals("Библиотека синхронизирована", services.syncMessage)

        val other = JSONObject().put("revision", 1).put("operation", "other-device")
            .put("changes", JSONObject().put("like/${song.key()}", JSONObject.NULL))
        val (status, answer) = await { request("/api/library/sync", other, session) }
        assertEquals(200, status)
        assertEquals(2L, answer.getLong("revision"))

        await { services.syncLibrary(session) }
        assertFalse(model.state.value.likes.any { it.key() == song.key() })
        assertFalse(model.library.isLiked(song.key()))
    }

    /** A new install syncs the account while the start-up chart refresh writes the playlists: the user's playlist stays. */
    @Test
    fun newInstallSyncKeepsThePlaylistWhileChartsRefresh() {
        val song = SongInfo(source = "DeezerMusicClient", identifier = "302", songName = "Маяк", singers = "Стенд")
        model.updatePlaylists(listOf(MusicPlaylist(UUID.randomUUID().toString(), "Мой плейлист", listOf(song))))
        val first = AppServices(app, scope, model)
        val firstSession = signIn(first, "5550001")
        await { first.syncLibrary(firstSession) }

        listOf("alsalin_library", "telegram_login").forEach { app.getSharedPreferences(it, 0).edit().clear().commit() }
        app.releaseMusic()
        model = app.acquireMusic().apply { setForeground(true) }
        val services = AppServices(app, scope, model)
        val session = signIn(services, "5550001")
        // Back from the sign-in the app refreshes its charts as the sync starts.
        model.refreshCharts()
        await { services.syncLibrary(session) }
        idleUntil(60_000) { model.library.playlists().count { it.id in CHARTS.map(ChartDef::id) } == CHARTS.size }
        await { services.syncLibrary(session) }
        assertEquals(listOf("Мой плейлист"), userPlaylists(model.library.playlists()).map { it.name })
    }

    /** An update is found, downloaded, checked and handed to the installer; a bad checksum is refused. */
    @Test
    fun updateIsFoundDownloadedCheckedAndABadChecksumRefused() {
        // Robolectric leaves the native library folder unset; a device names its ABI there.
        app.applicationInfo.nativeLibraryDir = "/data/app/com.alsalin.android/lib/arm64"
        val services = AppServices(app, scope, model)
        await { services.checkUpdates(manual = false) }
        val release = requireNotNull(services.banner)
        assertEquals(5, release.version)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        services.startUpdate(activity, release) { error("no permission screen expected") }
        idleUntil { !services.updateBusy && opened.isNotEmpty() }
        val install = opened.single()
        assertEquals("com.alsalin.android.updates", install.data?.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(release.size, app.cacheDir.resolve("updates/update-5.apk").length())

        assertThrows(IllegalStateException::class.java) {
            services.downloadUpdate(release.copy(hash = "0".repeat(64)))
        }
    }
}
