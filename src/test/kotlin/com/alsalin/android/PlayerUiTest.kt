package com.alsalin.android

import android.app.Application
import android.media.AudioTrack
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.alsalin.core.lyrics.LyricLine
import com.alsalin.core.lyrics.Lyrics
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipSpec
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import stubs.Data

/** The full player, its lyrics and themes, and the clips screen, as the root screen joins them. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: on Robolectric's default 470 dp the player's controls leave its stage no height.
@Config(application = Application::class, qualifiers = "w411dp-h891dp", shadows = [PacedAudioTrack::class])
class PlayerUiTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun fresh() {
        // Statics outlive a test in one JVM: the proxy before any client, settings from the (fresh)
        // preferences, and no player left by an earlier test.
        MusicProxySelector.usePort(stubs.StubProxy.start())
        Appearance.load(context)
        PlayerHolder.player = null
    }

    @After
    fun reset() {
        Appearance.setPlayerTheme(context, PlayerTheme.DEFAULT)
        // The shared player outlives a test's view model; the next test builds its own.
        PlayerHolder.player?.release()
        PlayerHolder.player = null
    }

    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { AlsalinTheme { content() } }
        compose.waitForIdle()
    }

    /** A ten-second silent 8 kHz mono WAV, so a track plays without the network. */
    private fun wav(name: String): File = File(context.cacheDir, "$name.wav").apply {
        val samples = 80_000
        RandomAccessFile(this, "rw").use { f ->
            fun int(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
            fun short(v: Int) = f.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
            f.writeBytes("RIFF"); int(36 + samples * 2); f.writeBytes("WAVEfmt "); int(16); short(1); short(1)
            int(8_000); int(16_000); short(2); short(16); f.writeBytes("data"); int(samples * 2)
            f.write(ByteArray(samples * 2))
        }
    }

    private fun track(id: String, title: String) = SongInfo(
        source = "SoundCloudMusicClient",
        identifier = id,
        songName = title,
        singers = "Тестовый исполнитель",
        downloadUrl = wav(id).toURI().toString(),
    )

    @Composable
    private fun Player(model: SearchViewModel) {
        val state by model.state.collectAsState()
        FullPlayer(
            state, model.playerProgress, false,
            onClose = {}, onPlayPause = model::togglePlayPause, onNext = model::playNext,
            onPrevious = model::playPrevious, onSeek = model::seekTo, onLike = {}, onDislike = {}, onSave = {},
            onDeleteDownload = {}, onFollow = {}, onLoadLyrics = {}, onShuffle = {}, onRepeat = {}, onSpeed = {},
            onAddToPlaylist = {}, onPlayNext = {}, onAddToQueue = {}, onOpenQueue = {}, onOpenClips = model::openClips,
            onOpenActions = {},
        )
    }

    @Test
    fun fullPlayerControlsActOnThePlayer() {
        val model = SearchViewModel(context)
        model.playAll(listOf(track("one", "Первая песня"), track("two", "Вторая песня")))
        idleUntil(20_000) { model.state.value.player.isPlaying }
        show { Player(model) }

        compose.onAllNodesWithText("Первая песня").onFirst().assertExists()
        compose.onNodeWithContentDescription("Пауза").performClick()
        idleUntil(20_000) { !model.state.value.player.isPlaying }
        assertFalse(PlayerHolder.player!!.playWhenReady)
        compose.onNodeWithContentDescription("Воспроизвести").assertExists()

        // The seek bar commits a fraction of the track.
        compose.onAllNodesWithContentDescription("Перемотка").onFirst()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        idleUntil(20_000) { PlayerHolder.player!!.currentPosition in 4_900L..5_100L }

        compose.onNodeWithContentDescription("Следующий").performClick()
        idleUntil(20_000) { model.state.value.player.song?.songName == "Вторая песня" }
        compose.waitForIdle()
        compose.onAllNodesWithText("Вторая песня").onFirst().assertExists()
    }

    private val lines = (0 until 40).map { LyricLine(it * 5_000L, "Строка номер $it") }
    private val song = SongInfo(source = "SoundCloudMusicClient", identifier = "lyr", songName = "Песня с текстом", singers = "Певица")
    private fun lyricsState(positionMs: Long) = MusicUiState(
        player = PlayerUiState(song = song, positionMs = positionMs, durationMs = 200_000L),
        lyrics = Lyrics(lines),
    )

    @Test
    fun syncedLyricsFollowThePosition() {
        val state = MutableStateFlow(lyricsState(0L))
        val progress = MutableStateFlow(0f)
        val seeks = mutableListOf<Float>()
        show {
            val current by state.collectAsState()
            FullPlayer(
                current, progress, true,
                onClose = {}, onPlayPause = {}, onNext = {}, onPrevious = {}, onSeek = { seeks += it }, onLike = {},
                onDislike = {}, onSave = {}, onDeleteDownload = {}, onFollow = {}, onLoadLyrics = {}, onShuffle = {},
                onRepeat = {}, onSpeed = {}, onAddToPlaylist = {}, onPlayNext = {}, onAddToQueue = {},
                onOpenQueue = {}, onOpenClips = {}, onOpenActions = {},
            )
        }
        compose.onNodeWithText("Строка номер 0").assertIsDisplayed()

        // 150 s into a paused track: line 30 is the active one and the list scrolls to it.
        state.value = lyricsState(150_000L)
        compose.waitForIdle()
        compose.onNodeWithText("Строка номер 30").assertIsDisplayed()
        compose.onNodeWithText("Строка номер 0").assertDoesNotExist()

        // A tap on a line seeks to its start: 155 s of 200 s.
        compose.onNodeWithText("Строка номер 31").performClick()
        assertEquals(listOf(0.775f), seeks)
    }

    @Test
    fun themeChangeShowsTheOtherLayout() {
        val state = MutableStateFlow(lyricsState(12_000L))
        show {
            val current by state.collectAsState()
            FullPlayer(
                current, MutableStateFlow(0.06f), false,
                onClose = {}, onPlayPause = {}, onNext = {}, onPrevious = {}, onSeek = {}, onLike = {},
                onDislike = {}, onSave = {}, onDeleteDownload = {}, onFollow = {}, onLoadLyrics = {}, onShuffle = {},
                onRepeat = {}, onSpeed = {}, onAddToPlaylist = {}, onPlayNext = {}, onAddToQueue = {},
                onOpenQueue = {}, onOpenClips = {}, onOpenActions = {},
            )
        }
        val hint = "Смахните обложку влево — текст песни"
        compose.onNodeWithText(hint).assertExists()
        compose.onNodeWithContentDescription("Скачать").assertDoesNotExist()

        Appearance.setPlayerTheme(context, PlayerTheme.SPOTIFY)
        compose.waitForIdle()
        compose.onNodeWithText(hint).assertDoesNotExist()
        compose.onNodeWithContentDescription("Скачать").assertExists()
        // Spotify's strip under the cover shows the line being sung (12 s is line 2).
        compose.onNodeWithText("Строка номер 2").assertExists()

        Appearance.setPlayerTheme(context, PlayerTheme.YANDEX)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Реже").assertExists()
        compose.onNodeWithText("Строка номер 2").assertDoesNotExist()

        Appearance.setPlayerTheme(context, PlayerTheme.APPLE)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Реже").assertDoesNotExist()
        compose.onNodeWithContentDescription("Текст песни").assertExists()
    }

    /** Clips mode: a video plays for each queued track, Next moves on, and no clip player outlives its clip. */
    @Test
    fun clipsOpenForTheQueue() {
        val model = SearchViewModel(context)
        // Catalogue tracks with a clip, served by the stand-ins.
        val queue = listOf(304L, 320L).map { id ->
            Data.track(id)!!.let { SongInfo(source = "SoundCloudMusicClient", identifier = "sc$id", songName = it.title, singers = Data.artistLine(it), downloadUrl = "https://cdn.example/audio/sc$id.${it.audio}") }
        }
        model.playAll(queue)
        idleUntil(20_000) { model.state.value.player.song != null }
        val players = playbackThreads()
        model.openClips()
        assertEquals(queue.map { it.key() }, model.state.value.clips.clips.map { it.key() })
        show {
            val state by model.state.collectAsState()
            if (state.clips.clips.isNotEmpty()) {
                ClipsScreen(state.clips, model::closeClips, model::clipsNext, model::clipsPrevious, model::retryClip)
            }
        }
        compose.onNodeWithText("Клипы").assertExists()
        idleUntil(40_000) { model.state.value.clips.resolution?.clip is ClipSpec.Video }
        compose.waitForIdle()
        assertEquals(players + 1, playbackThreads())

        compose.onNodeWithText("Следующий").performClick()
        idleUntil(40_000) { model.state.value.clips.index == 1 && model.state.value.clips.resolution?.clip is ClipSpec.Video }
        compose.waitForIdle()
        compose.onNodeWithText(queue[1].songName!!).assertExists()
        model.closeClips()
        compose.waitForIdle()
        idleUntil { playbackThreads() == players }
    }

    /** With «Музыкальные видео» switched off in the settings, a YouTube track that offers a video plays as audio under its cover. */
    @Test
    @Config(application = AlsalinApplication::class) // its start routes the player's own connections through the proxy
    fun musicVideoSwitchOffPlaysTheCover() {
        val model = SearchViewModel(context)
        var settings by mutableStateOf(true)
        show { if (settings) VisualIdentity(model) else Player(model) }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Музыкальные видео"))
        compose.onNodeWithText("Музыкальные видео").performClick()
        settings = false

        val track = Data.track(304)!!
        model.setForeground(true) // YouTube plays only from the app's screen
        model.play(SongInfo(source = "YouTubeMusicClient", identifier = Data.videoId(track), songName = track.title, singers = Data.artistLine(track)))
        idleUntil(20_000) { model.state.value.player.isPlaying }
        assertFalse(model.state.value.player.youtubeVideo)
        compose.onNodeWithContentDescription("Обложка трека").assertExists()
    }

    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "ExoPlayer:Playback" }
}

/**
 * Robolectric's AudioTrack takes any amount of audio and counts it as played the moment it is
 * written, so a local track would end within a few looper steps. This one holds a buffer's worth and
 * plays at the pace of Robolectric's clock.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var head = 0L
    private var last = SystemClock.uptimeMillis()

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        val written = super.getPlaybackHeadPosition().toLong()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) head = minOf(written, head + (now - last) * track.sampleRate / 1000)
        last = now
        return head.toInt()
    }

    /** Takes no more than the free part of the track's buffer, as a real AudioTrack does. */
    @Implementation
    override fun native_write_native_bytes(data: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val free = (track.bufferSizeInFrames - super.getPlaybackHeadPosition() + getPlaybackHeadPosition()) * track.format.frameSizeInBytes
        return super.native_write_native_bytes(data, position, size.coerceAtMost(free.coerceAtLeast(0)), format, blocking)
    }

    @Implementation
    override fun flush() {
        super.flush()
        head = 0
    }
}
