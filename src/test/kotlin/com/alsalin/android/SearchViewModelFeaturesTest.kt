package com.alsalin.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.alsalin.core.model.SongInfo
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlinx.coroutines.runBlocking
import stubs.Data
import stubs.GoogleAuth

/** The view model's jobs beyond search and playback, driven as the screens call them, against the stand-in services. */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelFeaturesTest {
    private lateinit var model: SearchViewModel

    @Before
    fun setUp() {
        model = VmTest.model()
        // The screen is on top (MainActivity's onStart): foreground-only jobs run.
        model.setForeground(true)
    }

    private fun await(timeoutMs: Long = 30_000, done: (MusicUiState) -> Boolean) = VmTest.await(model, timeoutMs, done)

    /** As [await], with the main clock slower than real time, so the app's timeouts on it leave real network calls their time. */
    private fun awaitSlowly(timeoutMs: Long = 40_000, done: (MusicUiState) -> Boolean): MusicUiState {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done(model.state.value)) {
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
        return model.state.value
    }

    /** A catalogue track as a search result with a direct stream (Deezer ids are the catalogue's). */
    private fun song(id: Long, source: String = "SoundCloudMusicClient") = Data.track(id)!!.let { t ->
        SongInfo(
            source = source, identifier = if (source == "DeezerMusicClient") "$id" else "sc$id", songName = t.title, singers = Data.artistLine(t),
            durationSeconds = t.dur.toLong(), downloadUrl = "https://cdn.example/audio/sc$id.${t.audio}",
        )
    }

    /** Runs the transfer service for the intent the view model just started, until it stops itself. */
    private fun runTransfer() {
        val intent = generateSequence { shadowOf(VmTest.app).nextStartedService }
            .first { it.component?.className == TransferForegroundService::class.java.name }
        val controller = Robolectric.buildService(TransferForegroundService::class.java, intent).create().startCommand(0, 1)
        idleUntil(90_000) { shadowOf(controller.get()).isStoppedBySelf }
    }

    /** A wave is built from the likes and plays; a finished track is recorded as a listening signal. */
    @Test
    fun waveBuildsFromLikesPlaysAndRecordsListening() {
        listOf(301L, 302L, 310L).forEach { model.toggleLike(song(it)) }
        model.startWave()
        val built = awaitSlowly(90_000) { !it.isWaveLoading && (it.wave.isNotEmpty() || it.error != null) }
        assertNull(built.error)
        // The first track plays, in the version found for it; its signal is kept by recording.
        val first = Wave.recordingKey(built.wave.first())
        assertEquals(first, built.player.song?.let(Wave::recordingKey))
        val count = built.listeningCount
        await(60_000) { it.listeningCount > count }
        assertTrue(model.waveStore.listening().any { Wave.recordingKey(it.song) == first && it.skips + it.plays + it.shortListens > 0 })
    }

    /** A liked track gets its genre from the metadata services, in the likes and in the library. */
    @Test
    fun likedTrackIsEnrichedWithItsGenre() {
        model.toggleLike(song(310, "DeezerMusicClient"))
        val liked = await { it.likes.singleOrNull()?.genre != null }.likes.single()
        assertEquals("Electronic", liked.genre)
        assertEquals("Electronic", model.library.likes().single().genre)
    }

    /** The charts and the new-releases card fill their playlists; a chart plays and is saved as the user's own. */
    @Test
    fun chartsAndReleasesFillTheirPlaylists() {
        model.refreshCharts()
        model.refreshReleases()
        val ids = CHARTS.map { it.id } + "xxw-new-releases"
        val state = await(60_000) { s -> ids.all { id -> s.playlists.any { it.id == id && it.tracks.isNotEmpty() } } }
        val russia = state.playlists.single { it.id == "xxw-ru-charts" }
        assertEquals("Топ России", russia.name)
        assertEquals(Data.c.playlists.single { it.title == "Top Russia" }.tracks.map { Data.track(it)!!.title }, russia.tracks.map { it.songName })
        val newest = Data.c.albums.map { it.year }.distinct().sortedDescending().take(2)
        val releases = state.playlists.single { it.id == "xxw-new-releases" }.tracks
        assertTrue(releases.all { r -> Data.c.tracks.any { it.title == r.songName && Data.albumOf(it).year in newest } })

        model.playWavePlaylist(russia, "Топ России")
        assertEquals(russia.tracks.first().key(), await { it.player.song != null }.player.song?.key())
        assertEquals("Топ России", model.state.value.playbackSourceTitle)
        model.addWavePlaylist(russia.id)
        assertTrue(model.library.playlists().any { it.id != russia.id && it.name == "Топ России" && it.tracks == russia.tracks })
    }

    /** A token Yandex refuses ends the import with an error report and imports nothing. */
    @Test
    fun yandexImportWithABadTokenReportsTheError() {
        model.setYandexToken("y0_wrong")
        model.importYandexMusic()
        runTransfer()
        val state = model.state.value
        assertNotNull(state.importReport?.error)
        assertFalse(state.isImporting)
        assertTrue(model.library.likes().isEmpty())
    }

    /**
     * A Spotify playlist none of whose tracks the chosen source confirms waits for a retry; with more sources
     * The retry builds the playlist, and a sync updates that same playlist.
     */
    @Test
    fun spotifyPlaylistTransferRetriesAndSyncs() {
        val link = "https://open.spotify.com/playlist/${stubs.Spotify.id("p405")}"
        model.selectOnlySource("DeezerMusicClient") // previews only: no full recording is confirmed
        model.importPlaylistLink(link)
        runTransfer()
        val pending = model.state.value.pendingPlaylistTransfers.single()
        assertEquals(link, pending.url)
        assertEquals(pending.playlistId, model.state.value.linkImportRetryId)

        model.selectRecommendedSources()
        model.openTransferRetry(pending.playlistId)
        model.retryPlaylistTransfer(pending.playlistId)
        runTransfer()
        assertEquals("Найдено 7 из 7 · перенос завершён", model.state.value.linkImportResult)
        assertTrue(model.state.value.pendingPlaylistTransfers.isEmpty())
        val playlist = model.library.playlists().single { it.syncUrl == link }
        assertEquals(Data.c.playlists.single { it.id == 405L }.tracks.map { Data.track(it)!!.title }, playlist.tracks.map { it.songName })

        model.syncPlaylist(playlist.id)
        runTransfer()
        assertTrue(model.state.value.linkImportResult.orEmpty().startsWith("Импортировано 7 из 7"))
        assertEquals(listOf(playlist.id), model.library.playlists().filter { it.syncUrl == link }.map { it.id })
    }

    /** A shared YouTube link becomes an import card; text without a link is refused. */
    @Test
    fun youtubeLinkBecomesAnImportCard() {
        val track = Data.track(304)!!
        model.importYoutubeTrack("Послушай https://music.youtube.com/watch?v=${Data.videoId(track)} !")
        val card = requireNotNull(await { it.youtubeImport != null || it.error != null }.youtubeImport)
        assertEquals(track.title, card.songName)
        assertEquals("YouTubeMusicClient", card.source)
        model.dismissYoutubeImport()
        model.importYoutubeTrack("просто текст")
        assertNull(model.state.value.youtubeImport)
        assertNotNull(model.state.value.error)
    }

    /** The open player gets the track's canvas; clips mode resolves a clip for the queue. */
    @Test
    fun canvasAndClipsResolveForTheQueue() {
        // The device is on Wi-Fi (Robolectric's default network is metered cellular, where canvas stays off).
        val connectivity = VmTest.app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        model.playAll(listOf(song(304), song(320)))
        await { it.player.song != null }
        model.setPlayerVisualsVisible(true)
        assertNotNull(awaitSlowly { it.player.canvas != null }.player.canvas)

        model.openClips()
        val clips = awaitSlowly { !it.clips.isLoading && it.clips.resolution != null }.clips
        assertEquals(2, clips.clips.size)
        assertEquals(0, clips.index)
        assertNull(clips.error)
        model.clipsNext()
        assertEquals(1, awaitSlowly { !it.clips.isLoading }.clips.index)
        model.closeClips()
        assertTrue(model.state.value.clips.clips.isEmpty())
    }

    /** An Internet Archive book opens, a chapter plays in order and the book is kept as a favourite. */
    @Test
    fun audiobookPlaysAndIsKept() {
        val book = runBlocking { ArchiveAudiobooks.search("Сказки", 0) }.books.first()
        val edition = runBlocking { ArchiveAudiobooks.open(book.id) }
        assertEquals(listOf("Колобок", "Теремок", "Репка"), edition.chapters.map { it.songName })
        model.toggleShuffle()
        model.playSpokenAudio(edition.chapters, 1, edition.book.title)
        val state = await { it.player.song != null }
        assertEquals("Теремок", state.player.song?.songName)
        assertEquals(book.title, state.playbackSourceTitle)
        assertFalse(state.shuffle)
        model.toggleBookLike(book)
        assertEquals(listOf(book.id), VmTest.renew().state.value.spokenFavorites.books.map { it.id })
    }

    /** A podcast found by its title plays its episode and is kept as a favourite. */
    @Test
    fun podcastPlaysAndIsKept() {
        val show = runBlocking { PodcastIndex.search("Звук и смысл") }.first()
        val episodes = runBlocking { PodcastIndex.episodes(show) }
        assertEquals("Как делают винил", episodes.first().songName)
        model.playSpokenAudio(episodes, 0, show.title)
        assertEquals(episodes.first().key(), await { it.player.song != null }.player.song?.key())
        model.togglePodcastLike(show)
        assertEquals(listOf(show.feedUrl), VmTest.renew().state.value.spokenFavorites.podcasts.map { it.feedUrl })
    }

    /** The settings' keys are kept across a restart and handed to the source clients. */
    @Test
    fun credentialsAreKeptAndReachTheClients() {
        model.setYandexToken("y0_stub_token ")
        model.setQobuzCredentials("950096963", "stub-qobuz-secret", "qobuz-user-token")
        model.setSoundcloudClientId("sc-client")
        model.setYoutubeOAuthClient(" yt-client", "yt-secret")
        val restarted = VmTest.renew()
        val state = restarted.state.value
        assertEquals("y0_stub_token", state.yandexToken)
        assertEquals(Triple("950096963", "stub-qobuz-secret", "qobuz-user-token"), Triple(state.qobuzAppId, state.qobuzAppSecret, state.qobuzToken))
        assertEquals("sc-client", state.soundcloudClientId)
        assertEquals("yt-client" to "yt-secret", state.youtubeOAuthClientId to state.youtubeOAuthClientSecret)
        val overrides = restarted.clientConfig().sourceOverrides
        assertEquals("qobuz-user-token", overrides["user_auth_token"])
        assertEquals("sc-client", overrides["client_id"])
        assertEquals("yt-client", overrides["youtube_oauth_client_id"])
    }

    /** The device code is shown, approved on Google's page, and the account connects; sign-out disconnects it. */
    @Test
    fun youtubeSignInWithDeviceCode() {
        GoogleAuth.interval = 1
        model.setYoutubeOAuthClient("yt-client", "yt-secret")
        val s = model.state.value
        model.startYoutubeOAuth(s.youtubeOAuthClientId, s.youtubeOAuthClientSecret)
        val code = await { it.youtubeOAuthCode.isNotEmpty() }
        assertTrue(code.youtubeOAuthBusy)
        assertTrue(code.youtubeOAuthUrl, code.youtubeOAuthUrl.endsWith("user_code=${code.youtubeOAuthCode}"))
        assertTrue(GoogleAuth.decide(code.youtubeOAuthCode))
        val connected = await { !it.youtubeOAuthBusy }
        assertTrue(connected.youtubeOAuthStatus, connected.youtubeOAuthConnected)
        assertTrue(model.clientConfig().sourceOverrides["youtube_oauth_refresh_token"].orEmpty().isNotBlank())
        model.signOutYoutubeOAuth()
        assertFalse(model.state.value.youtubeOAuthConnected)
        assertNull(model.clientConfig().sourceOverrides["youtube_oauth_refresh_token"])
    }
}
