package com.alsalin.android

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Data
import stubs.StubProxy

/** The app as it starts: MainActivity with the root screen, its tabs, search and the app services. */
@RunWith(RobolectricTestRunner::class)
class AlsalinScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<AlsalinApplication>()

    @Before
    fun setUp() {
        MusicProxySelector.usePort(StubProxy.start())
    }

    private var activity: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        // A screen left open would stay among the compose roots the next test searches.
        activity?.pause()?.stop()?.destroy()
        PlayerHolder.player?.release()
        PlayerHolder.player = null
    }

    /** Starts MainActivity as Android does and returns its view model. */
    private fun launch(): SearchViewModel {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        // The activity holds the shared model; this second hold is released at once.
        return app.acquireMusic().also { app.releaseMusic() }
    }

    private fun tap(description: String) {
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun startsOnTheSavedTab() {
        LibraryStore(app).setTab(FeedTab.ARTISTS)
        val model = launch()
        assertEquals(FeedTab.ARTISTS, model.state.value.tab)
        assertTrue(shows("Исполнители"))
    }

    @Test
    fun eachTabOpens() {
        launch()
        tap("Поиск")
        assertTrue(shows("Искать"))
        tap("Волна")
        assertTrue(shows("Моя волна"))
        tap("Коллекция")
        assertTrue(shows("Мне нравится"))
        tap("Артисты")
        assertTrue(shows("Исполнители"))
        tap("Настройки")
        assertTrue(shows("Оформление"))
        // The choice is kept for the next start.
        assertEquals(FeedTab.SETTINGS, LibraryStore(app).tab)
    }

    /** A typed query, sent with "Искать", lists what the stand-in sources found. */
    @Test
    fun searchShowsResults() {
        LibraryStore(app).setTab(FeedTab.SEARCH)
        val model = launch()
        compose.onNode(hasSetTextAction()).performTextInput("Ледокол")
        compose.waitForIdle()
        compose.onNodeWithText("Искать").performClick()
        idleUntil { model.state.value.results.isNotEmpty() && !model.state.value.isSearching }
        compose.waitForIdle()
        assertTrue(model.state.value.results.any { it.songName == "Ледокол" })
        // The field and the result row both read "Ледокол".
        assertTrue(compose.onAllNodesWithText("Ледокол").fetchSemanticsNodes().size >= 2)
    }

    /** A lyrics phrase without a match: once the search ends, the screen says that no song has the phrase. */
    @Test
    fun lyricsSearchWithoutAMatchSaysSo() {
        LibraryStore(app).setTab(FeedTab.SEARCH)
        val model = launch()
        model.setSearchKind(SearchKind.LYRICS)
        model.searchKeyword("этих слов нет ни в одной песне")
        idleUntil { !model.state.value.isSearching }
        compose.waitForIdle()
        assertTrue(shows("Песня по этим словам не найдена"))
    }

    /** A blank query starts nothing: the view model ignores it. */
    @Test
    fun emptyQueryIsRefused() {
        LibraryStore(app).setTab(FeedTab.SEARCH)
        val model = launch()
        model.onKeywordChange("   ")
        compose.waitForIdle()
        compose.onNodeWithText("Искать").performClick()
        compose.waitForIdle()
        assertFalse(model.state.value.isSearching)
        assertTrue(model.state.value.results.isEmpty())
    }

    /** The account button opens the account dialog; a newer release shows the update banner. */
    @Test
    fun accountDialogAndUpdateBanner() {
        LibraryStore(app).setTab(FeedTab.LIKES)
        // Android sets the app's native library folder (its ABI picks the update build); Robolectric leaves it empty.
        app.applicationInfo.nativeLibraryDir = "/data/app/com.alsalin.android/lib/arm64"
        launch()
        idleUntil { shows("Доступна версия 1.2.0") }
        // The banner lies over the top of the screen until it is put off.
        compose.onNodeWithText("Позже").performClick()
        compose.waitForIdle()
        assertFalse(shows("Доступна версия 1.2.0"))
        tap("Аккаунт Telegram")
        assertTrue(shows("Аккаунт"))
        assertTrue(shows("Войти через Telegram"))
    }

    /** An open playlist is renamed, copied and deleted from its own view. */
    @Test
    fun playlistIsEditedFromItsView() {
        LibraryStore(app).setTab(FeedTab.LIKES)
        val model = launch()
        model.createPlaylist("Дорога")
        compose.waitForIdle()
        compose.onNodeWithText("Плейлисты").performClick()
        compose.onNodeWithText("Дорога").performClick()
        tap("Переименовать")
        compose.onNode(hasSetTextAction()).performTextReplacement("Путь")
        compose.onNodeWithText("Готово").performClick()
        compose.waitForIdle()
        tap("Копировать")
        assertEquals(2, model.state.value.playlists.count { it.name.startsWith("Путь") })
        tap("Удалить")
        assertEquals(1, LibraryStore(app).playlists().count { it.name.startsWith("Путь") })
    }

    /** An imported playlist is refreshed from its link by its own button, into the same playlist. */
    @Test
    fun importedPlaylistRefreshesFromItsLink() {
        val link = "https://www.deezer.com/playlist/401"
        LibraryStore(app).apply { setTab(FeedTab.LIKES) }.savePlaylists(listOf(MusicPlaylist("mine", "С работы", syncUrl = link)))
        val model = launch()
        compose.onNodeWithText("Плейлисты").performClick()
        compose.onNodeWithText("С работы").performClick()
        tap("Обновить по ссылке")
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == TransferForegroundService::class.java.name }
        val service = Robolectric.buildService(TransferForegroundService::class.java, intent).create().startCommand(0, 1)
        idleUntil(90_000) { shadowOf(service.get()).isStoppedBySelf }

        val missed = model.state.value.pendingPlaylistTransfers.single().tracks.map { it.songName }
        val wanted = Data.c.playlists.single { it.id == 401L }.tracks.map { Data.track(it)!!.title } - missed.toSet()
        val playlist = LibraryStore(app).playlists().single { it.syncUrl == link }
        assertEquals("mine" to wanted, playlist.id to playlist.tracks.map { it.songName })
    }
}
