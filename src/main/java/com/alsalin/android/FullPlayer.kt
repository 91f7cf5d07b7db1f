/*
 * Draws the full-screen player for the current song: it resolves a cover URL, loads its bitmap and
 * palette off the main thread, picks colours and shapes per PlayerTheme, and creates every mutable
 * holder the screen needs. The holders pass whole down the chain FullPlayer → playerSurface →
 * fullPlayerBody → foregroundLayer → FullPlayerBoxContent, and each level reads and writes the
 * same instances. The switch between cover and lyrics is one animated float that follows either
 * lyricsMode or a live drag fraction, and the header, body, cover, lyrics and floating title all
 * key off it. Both seek bars share the seekTrack gesture and accessibility modifier. The lyrics
 * carousel finds the active line by binary search on a clock state and scrolls it to a fixed
 * anchor.
 */
package com.alsalin.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Notes
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import kotlin.math.abs
import com.alsalin.core.lyrics.LyricLine
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipSpec
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Longest side, in pixels, of the downscaled cover used as the blurred backdrop; a 600×400 bitmap
 * becomes 32×21.
 */
private const val BACKDROP_PIXELS = 32

/**
 * This is the content color for everything inside the Surface, whichever background color is
 * showing. Ink colour for the plain lyrics text drawn on the inline Yandex cover.
 */
val PlayerInk = Color(0xFFF4F4F2)

/**
 * Secondary text colour for subtitles, times, hints and the lyrics error message.
 */
val PlayerMuted = Color(0xFFB9BDC4)

/**
 * Nothing is drawn when no song is loaded; the lyrics style dialog is composed after the player
 * surface, so it sits on top of it.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun FullPlayer(
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    startWithLyrics: Boolean,
    onClose: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onSeek: (Float) -> Unit,
    onLike: () -> Unit,
    onDislike: () -> Unit,
    onSave: () -> Unit,
    onDeleteDownload: () -> Unit,
    onFollow: () -> Unit,
    onLoadLyrics: () -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    onSpeed: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onPlayNext: () -> Unit,
    onAddToQueue: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenClips: () -> Unit,
    onOpenActions: () -> Unit,
    onOpenArtist: () -> Unit = {},
    onLyricsOpened: () -> Unit = {},
    onVideoQuality: (Int?) -> Unit = {},
    foldContent: Modifier = Modifier,
) {
    // The early return lets every later line treat song as non-null.
    val song = state.player.song ?: return
    // Music video needs the screen resumed, the player flag, the state permission and the
    // appearance switch all at once.
    val resumed = uiResumed()
    val showMusicVideo = resumed && state.player.youtubeVideo &&
            state.musicVideoAllowed && Appearance.musicVideos
    val context = LocalContext.current
    // The player's artwork URL wins unless blank; the song's own cover is used only when it is
    // non-blank and not the literal string "NULL".
    val initialCover = state.player.artworkUrl?.takeIf { it.isNotBlank() }
        ?: song.coverUrl.takeIf { !it.isNullOrBlank() && it != "NULL" }
    // Without a catalogue cover the artwork is looked up per song.
    val cover = initialCover
        ?: key(song.key()) {
            // Keying on song.key() starts a fresh produceState per song, so one song's lookup
            // result is never shown for the next; the value stays null until the lookup returns.
            produceState<String?>(null) { value = PlayerArtworkRepository.loadCover(context, song) }.value
        }
    // Remembered once and seeded from the cache, so the previous bitmap stays on screen while a
    // new cover loads.
    val cachedCoverState = remember { mutableStateOf<Bitmap?>(CoverCache.peek(cover, CoverCache.playerCoverSize)) }
    var cachedCover by cachedCoverState
    LaunchedEffect(cover) {
        // The peek gives an immediate hit from memory and the load then fills in; the elvis keeps
        // the previous bitmap when either returns null, so a miss never blanks the cover.
        cachedCover = CoverCache.peek(cover, CoverCache.playerCoverSize) ?: cachedCover
        cachedCover = CoverCache.load(cover, CoverCache.playerCoverSize) ?: cachedCover
    }
    // Starts from the palette for no bitmap and recomputes on Dispatchers.Default each time
    // cachedCover changes, keeping palette extraction off the main thread.
    val paletteState = produceState(coverPalette(null), cachedCover) {
        val source = cachedCover
        value = withContext(Dispatchers.Default) { coverPalette(source) }
    }
    val palette by paletteState
    // Expressive builds the M3 colour scheme from the cover's seed colour.
    val expressive = Appearance.playerTheme == PlayerTheme.EXPRESSIVE
    // The expressive scheme is rebuilt only when the seed colour changes.
    val themeColors = if (expressive) {
        remember(palette.seed) { expressiveScheme(palette.seed) }
    } else MaterialTheme.colorScheme
    // Background eases toward the new palette colour over 420 ms instead of jumping on a track
    // change.
    val background by animateColorAsState(
        palette.background, tween(420), label = "playerBackground",
    )
    val playerTheme = Appearance.playerTheme
    val branded = playerTheme.branded
    // Accent per theme: expressive takes the scheme's primary, YANDEX and APPLE use fixed colours,
    // SPOTIFY follows the app accent and every other theme the cover palette.
    val accent = when {
        expressive -> themeColors.primary
        playerTheme == PlayerTheme.YANDEX -> Color(0xFFFFD65F)
        playerTheme == PlayerTheme.SPOTIFY -> Appearance.accentColor
        playerTheme == PlayerTheme.APPLE -> Color.White
        else -> palette.accent
    }
    // The vivid seed colour is pulled a third of the way toward a fixed dark colour, then animated
    // like the plain background.
    val matteBackground by animateColorAsState(
        lerp(vividBackground(palette.seed), Color(0xFF19171D), 0.33f), tween(420),
        label = "mattePlayerBackground",
    )
    // Surface colour per theme; themes not listed fall back to the animated palette background.
    val playerSurface = when (playerTheme) {
        PlayerTheme.YANDEX -> matteBackground
        PlayerTheme.SPOTIFY -> SpotifyBg
        PlayerTheme.APPLE -> Color.Black
        else -> background
    }
    // Cover corner radius per player theme.
    val coverRadius = when (playerTheme) {
        PlayerTheme.YANDEX -> 20.dp
        PlayerTheme.SPOTIFY -> 6.dp
        PlayerTheme.EXPRESSIVE -> 40.dp
        else -> 12.dp
    }
    val motionEnabled = motionEnabled()
    // Survives configuration changes; starts in lyrics when the caller asks for it.
    val lyricsModeState = rememberSaveable { mutableStateOf(startWithLyrics) }
    var lyricsMode by lyricsModeState
    // Keyed on the theme, so switching theme resets inline lyrics to off.
    val inlineLyricsState = rememberSaveable(playerTheme) { mutableStateOf(false) }
    var inlineLyrics by inlineLyricsState
    // Also runs on first composition, so opening with lyrics reports onLyricsOpened once; a change
    // back to false leaves lyricsMode alone.
    LaunchedEffect(startWithLyrics) {
        if (startWithLyrics) {
            lyricsMode = true
            onLyricsOpened()
        }
    }
    // The layout-tracking holders are handed down whole; the chain below reads and writes them.
    val dragState = remember { mutableStateOf<Float?>(null) }
    var drag by dragState
    // Starts at 1 so the drag divisor in the stage gesture is never zero before the first measure.
    val stageWidthPx = remember { mutableStateOf(1f) }
    val showSettingsState = remember { mutableStateOf(false) }
    var showSettings by showSettingsState
    val uiVisibleState = rememberSaveable { mutableStateOf(true) }
    var uiVisible by uiVisibleState
    // Bumped on every pointer event and on cover taps; it keys the auto-hide timer so each touch
    // restarts the countdown.
    val uiTick = remember { mutableIntStateOf(0) }
    val stageOrigin = remember { mutableStateOf(Offset.Zero) }
    val titleOrigin = remember { mutableStateOf(Offset.Zero) }
    val containerOrigin = remember { mutableStateOf(Offset.Zero) }
    val titleWidthPx = remember { mutableStateOf(0f) }
    val coverSidePx = remember { mutableStateOf(0f) }
    // Lyric size and neighbour opacity persist here, defaulting to 30 and 0.5.
    val prefs = remember { context.getSharedPreferences("lyrics_style", Context.MODE_PRIVATE) }
    val sizeState = rememberSaveable { mutableStateOf(prefs.getFloat("size", 30f)) }
    var size by sizeState
    val opacityState = rememberSaveable { mutableStateOf(prefs.getFloat("opacity", 0.50f)) }
    var opacity by opacityState
    val downloaded = state.downloads.firstOrNull { it.key == song.key() }

    val apple = playerTheme == PlayerTheme.APPLE
    // While dragging, the reveal follows the finger (damped outside Apple).
    val revealTarget = drag?.let { it * if (apple) 1f else 0.65f } ?: if (lyricsMode) 1f else 0f
    // APPLE without motion snaps, a live drag uses a 40 ms tween so the reveal tracks the finger,
    // and a release settles with a slightly underdamped spring.
    val coverProgressState = animateFloatAsState(
        revealTarget,
        when {
            apple && !motionEnabled -> snap<Float>()
            drag != null -> tween<Float>(40)
            else -> spring<Float>(dampingRatio = 0.9f, stiffness = 280f)
        },
        label = "coverToLyrics",
    )
    val coverProgress by coverProgressState
    // The spring can overshoot past 1 or below 0, so the APPLE cross-fades read a clamped copy.
    val appleReveal = coverProgress.coerceIn(0f, 1f)
    // Apple: a vertical swipe on the cover opens the lyrics.
    val appleSwipe =
        if (apple && !lyricsMode) {
            // Keyed on motionEnabled so the gesture loop restarts with the current value.
            Modifier.pointerInput(motionEnabled) {
                // Upward movement makes dy negative, so -dy / distance is the reveal fraction: a
                // 90 dp upward swipe gives 0.5.
                val distance = 180.dp.toPx()
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var dy = 0f
                    verticalDrag(down.id) { change ->
                        change.consume()
                        dy += change.positionChange().y
                        // Without motion nothing follows the finger; only the release below
                        // decides.
                        if (motionEnabled) drag = (-dy / distance).coerceIn(0f, 1f)
                    }
                    // Releasing after half the distance opens lyrics; the drag is then cleared so
                    // the reveal falls back to the lyricsMode target.
                    if (-dy >= distance / 2) lyricsMode = true
                    drag = null
                }
            }
        } else {
            Modifier
        }
    // The cover spins only while playing, not dragging, and with the reveal fully settled at 0.999
    // or above.
    val coverRotation = rememberCoverRotation(
        lyricsMode,
        state.player.isPlaying && drag == null && coverProgress >= 0.999f,
        motionEnabled,
    )
    // The default theme hides the chrome over the lyrics after a pause;
    // every lyrics toggle shows it again.
    val autoHide = lyricsMode && playerTheme == PlayerTheme.DEFAULT
    // Every change of lyricsMode shows the chrome again.
    LaunchedEffect(lyricsMode) { uiVisible = true }
    // Restarts on any change of its keys, which cancels a pending delay; a touch bumps uiTick, so
    // the 3 s countdown starts over after every touch.
    LaunchedEffect(autoHide, uiVisible, uiTick.intValue) {
        if (autoHide && uiVisible) { delay(3_000); uiVisible = false }
    }
    // Fades to 0 only when auto-hide applies and the chrome has been hidden.
    val chromeAlphaState = animateFloatAsState(
        if (autoHide && !uiVisible) 0f else 1f, tween(350), label = "playerChrome",
    )
    val chromeAlpha by chromeAlphaState
    // Only the default theme ever folds its chrome; others stay at 1.
    val chrome = if (playerTheme == PlayerTheme.DEFAULT) chromeAlpha else 1f
    // Navigation bar height in dp; it is later multiplied by the chrome factor, so the bottom
    // padding shrinks as the chrome hides.
    val bottomInset = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // Lyrics count as needed whenever any lyrics view can be on screen, including SPOTIFY's
    // single-line preview and an APPLE swipe in progress.
    val lyricsActive = lyricsMode || inlineLyrics || playerTheme == PlayerTheme.SPOTIFY || (apple && drag != null)
    // Requests lyrics each time they become needed and once per song while they stay needed.
    LaunchedEffect(lyricsActive, song.key()) { if (lyricsActive) onLoadLyrics() }
    // Back closes full lyrics first and inline lyrics on the next press; it is enabled only while
    // one of them is on.
    BackHandler(lyricsMode || inlineLyrics) { if (lyricsMode) lyricsMode = false else inlineLyrics = false }
    val title = song.songName ?: "Без названия"
    val subtitle = song.singers.orEmpty()
    // With queueCount 10 and position 0 this reads track 1 of 10; with an empty queue it shows the
    // song's source name.
    val count = state.queueCount.let {
        if (it > 0) "Трек ${state.queuePosition.coerceAtLeast(1)} из $it"
        else sourceName(song.source)
    }
    val liked = song.key() in state.likedKeys

    val seed = palette.seed
    val themeAccent = when (playerTheme) {
        PlayerTheme.YANDEX -> accent
        else -> Appearance.accentColor
    }
    // With a video on the default theme the lyrics button toggles inline lyrics; everywhere else
    // it goes through toggleLyricsMode.
    val openLyrics: () -> Unit = {
        if (playerTheme == PlayerTheme.DEFAULT && showMusicVideo) {
            inlineLyrics = !inlineLyrics
        } else {
            toggleLyricsMode(playerTheme, showMusicVideo, lyricsModeState, inlineLyricsState)
        }
    }
    // Positional arguments, so their order must match the PlayerHooks constructor exactly.
    val hooks = PlayerHooks(
        state, progressFlow,
        title, subtitle, count,
        song.key(), liked, lyricsMode,
        seed, cachedCover, themeAccent,
        onClose, onPlayPause,
        onNext, onPrevious, onSeek,
        onLike, onDislike,
        onShuffle, onRepeat,
        onSpeed, onAddToPlaylist,
        onOpenQueue, onOpenActions,
        openLyrics, onOpenArtist,
        inlineLyrics,
        onSave,
    )
    // The cover-derived scheme applies only in expressive mode; the motion scheme is expressive in
    // every theme.
    MaterialExpressiveTheme(
        colorScheme = if (expressive) themeColors else MaterialTheme.colorScheme,
        motionScheme = MotionScheme.expressive(),
        shapes = MaterialTheme.shapes,
    ) {
        // The theme's surface and every layer above it; see playerSurface and the helpers it calls.
        playerSurface(
            playerTheme, playerSurface, lyricsModeState, paletteState, containerOrigin, uiTick, cachedCoverState,
            coverProgressState, state, resumed, foldContent, appleSwipe, bottomInset.value, chrome, showMusicVideo,
            apple, appleReveal, branded, hooks, onClose, song, onOpenQueue, onOpenActions, stageWidthPx, stageOrigin,
            dragState, progressFlow, motionEnabled, onSeek, accent, context, coverRadius, coverRotation, autoHide,
            uiVisibleState, coverSidePx, onPlayPause, onPrevious, onNext, onVideoQuality, cover, sizeState,
            opacityState, inlineLyricsState, chromeAlphaState, expressive, onDislike, onLike, titleOrigin,
            titleWidthPx, onOpenArtist, onShuffle, MaterialTheme.colorScheme, onRepeat, onSpeed, onOpenClips,
            onAddToPlaylist, showSettingsState,
        )
    }

    // Dialog state lives here rather than in the surface, so it sits above the whole player.
    if (showSettings) {
        AppDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = { TextButton(onClick = { showSettings = false }) { Text("Готово") } },
            title = { Text("Стиль текста") },
        ) {
            Column {
                Text("Размер активной строки · ${size.toInt()}")
                // Each slider move updates the state and persists to preferences through the KTX
                // edit helper; size runs from 22 to 40.
                Slider(size, { size = it; prefs.edit { putFloat("size", it) } }, valueRange = 22f..40f)
                Text("Прозрачность соседних строк · ${(opacity * 100).toInt()}%")
                // Neighbour opacity runs from 0.15 to 0.80 and is shown as a percentage, e.g. 0.5
                // reads 50%.
                Slider(opacity, { opacity = it; prefs.edit { putFloat("opacity", it) } }, valueRange = 0.15f..0.80f)
            }
        }
    }
}

/**
 * Each helper reads or writes one holder's value directly; when called inside a composable, layout
 * or layer block, that block becomes the reader of the state.
 */
private fun readBitmap(bitmapDelegate: MutableState<Bitmap?>): Bitmap? = bitmapDelegate.value
private fun writeBitmap(bitmapDelegate: MutableState<Bitmap?>, bitmap: Bitmap?) { bitmapDelegate.value = bitmap }
private fun readPalette(paletteDelegate: State<CoverPalette>): CoverPalette = paletteDelegate.value
private fun readBackground(backgroundDelegate: State<Color>): Color = backgroundDelegate.value
private fun readMatteColor(matteColorDelegate: State<Color>): Color = matteColorDelegate.value
private fun readLyricsMode(lyricsModeDelegate: MutableState<Boolean>): Boolean = lyricsModeDelegate.value
private fun writeLyricsMode(lyricsModeDelegate: MutableState<Boolean>, value: Boolean) { lyricsModeDelegate.value = value }
private fun readInlineLyrics(inlineLyricsDelegate: MutableState<Boolean>): Boolean = inlineLyricsDelegate.value
private fun writeInlineLyrics(inlineLyricsDelegate: MutableState<Boolean>, value: Boolean) { inlineLyricsDelegate.value = value }
private fun readDrag(dragDelegate: MutableState<Float?>): Float? = dragDelegate.value
private fun writeDrag(dragDelegate: MutableState<Float?>, value: Float?) { dragDelegate.value = value }
private fun readStageWidthPx(stageWidthPxDelegate: MutableState<Float>): Float = stageWidthPxDelegate.value
private fun writeStageWidthPx(stageWidthPxDelegate: MutableState<Float>, value: Float) { stageWidthPxDelegate.value = value }
private fun readSettings(settingsDelegate: MutableState<Boolean>): Boolean = settingsDelegate.value
private fun writeSettings(settingsDelegate: MutableState<Boolean>, value: Boolean) { settingsDelegate.value = value }
private fun readUiVisible(uiVisibleDelegate: MutableState<Boolean>): Boolean = uiVisibleDelegate.value
private fun writeUiVisible(uiVisibleDelegate: MutableState<Boolean>, value: Boolean) { uiVisibleDelegate.value = value }
private fun readUiTick(uiTickDelegate: MutableIntState): Int = uiTickDelegate.intValue
private fun writeUiTick(uiTickDelegate: MutableIntState, value: Int) { uiTickDelegate.intValue = value }
private fun readStageOrigin(stageOriginDelegate: MutableState<Offset>): Offset = stageOriginDelegate.value
private fun writeStageOrigin(stageOriginDelegate: MutableState<Offset>, value: Offset) { stageOriginDelegate.value = value }
private fun readTitleOrigin(titleOriginDelegate: MutableState<Offset>): Offset = titleOriginDelegate.value
private fun writeTitleOrigin(titleOriginDelegate: MutableState<Offset>, value: Offset) { titleOriginDelegate.value = value }
private fun readContainerOrigin(containerOriginDelegate: MutableState<Offset>): Offset = containerOriginDelegate.value
private fun writeContainerOrigin(containerOriginDelegate: MutableState<Offset>, value: Offset) { containerOriginDelegate.value = value }
private fun readTitleWidthPx(titleWidthPxDelegate: MutableState<Float>): Float = titleWidthPxDelegate.value
private fun writeTitleWidthPx(titleWidthPxDelegate: MutableState<Float>, value: Float) { titleWidthPxDelegate.value = value }
private fun readCoverSidePx(coverSidePxDelegate: MutableState<Float>): Float = coverSidePxDelegate.value
private fun writeCoverSidePx(coverSidePxDelegate: MutableState<Float>, value: Float) { coverSidePxDelegate.value = value }
private fun readSize(sizeDelegate: MutableState<Float>): Float = sizeDelegate.value
private fun writeSize(sizeDelegate: MutableState<Float>, value: Float) { sizeDelegate.value = value }
private fun readOpacity(opacityDelegate: MutableState<Float>): Float = opacityDelegate.value
private fun writeOpacity(opacityDelegate: MutableState<Float>, value: Float) { opacityDelegate.value = value }
private fun readProgress(progressDelegate: State<Float>): Float = progressDelegate.value
private fun readChrome(chromeDelegate: State<Float>): Float = chromeDelegate.value

// On Yandex, outside lyrics mode and without a video, this toggles inline lyrics instead.
private fun toggleLyricsMode(theme: PlayerTheme, showMusicVideo: Boolean, lyricsModeDelegate: MutableState<Boolean>, inlineLyricsDelegate: MutableState<Boolean>) {
    // Any theme other than YANDEX, or YANDEX already in lyrics mode or showing a video, flips
    // lyricsMode; YANDEX on the cover without video flips inline lyrics instead.
    when {
        theme != PlayerTheme.YANDEX || readLyricsMode(lyricsModeDelegate) || showMusicVideo ->
            writeLyricsMode(lyricsModeDelegate, !readLyricsMode(lyricsModeDelegate))
        else -> writeInlineLyrics(inlineLyricsDelegate, !readInlineLyrics(inlineLyricsDelegate))
    }
}

/**
 * Chooses the lyrics style and the surface colour, then hands every holder on to fullPlayerBody
 * inside a Surface whose content colour is PlayerInk.
 */
@Composable
private fun playerSurface(
    theme: PlayerTheme,
    surfaceColor: Color,
    lyricsModeDelegate: MutableState<Boolean>,
    paletteDelegate: State<CoverPalette>,
    containerOriginDelegate: MutableState<Offset>,
    uiTickDelegate: MutableIntState,
    bitmapDelegate: MutableState<Bitmap?>,
    progressDelegate: State<Float>,
    state: MusicUiState,
    resumed: Boolean,
    foldContent: Modifier,
    appleSwipe: Modifier,
    navBottom: Float,
    chromeK: Float,
    showMusicVideo: Boolean,
    apple: Boolean,
    appleReveal: Float,
    branded: Boolean,
    hooks: PlayerHooks,
    onClose: () -> Unit,
    song: SongInfo,
    onOpenQueue: () -> Unit,
    onOpenActions: () -> Unit,
    stageWidthPxDelegate: MutableState<Float>,
    stageOriginDelegate: MutableState<Offset>,
    dragDelegate: MutableState<Float?>,
    progressFlow: StateFlow<Float>,
    motionEnabled: Boolean,
    onSeek: (Float) -> Unit,
    playerAccent: Color,
    context: Context,
    coverRadius: Dp,
    coverRotation: FloatState,
    autoHide: Boolean,
    uiVisibleDelegate: MutableState<Boolean>,
    coverSidePxDelegate: MutableState<Float>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (Int?) -> Unit,
    cover: String?,
    sizeDelegate: MutableState<Float>,
    opacityDelegate: MutableState<Float>,
    inlineLyricsDelegate: MutableState<Boolean>,
    chromeDelegate: State<Float>,
    expressive: Boolean,
    onDislike: () -> Unit,
    onLike: () -> Unit,
    titleOriginDelegate: MutableState<Offset>,
    titleWidthPxDelegate: MutableState<Float>,
    onOpenArtist: () -> Unit,
    onShuffle: () -> Unit,
    scheme: ColorScheme,
    onRepeat: () -> Unit,
    onSpeed: () -> Unit,
    onOpenClips: () -> Unit,
    onAddToPlaylist: () -> Unit,
    settingsDelegate: MutableState<Boolean>,
) {
    // Styled lyrics exist only in lyrics mode on SPOTIFY and YANDEX; they hide the canvas video
    // and the cover once the reveal is nearly full.
    val styledLyrics = readLyricsMode(lyricsModeDelegate) &&
        (theme == PlayerTheme.SPOTIFY || theme == PlayerTheme.YANDEX)

    // Spotify tints the whole player surface with cover colors on lyrics.
    val vividDelegate = animateColorAsState(
        targetValue = vividBackground(readPalette(paletteDelegate).seed),
        animationSpec = tween(420),
        label = "vividLyrics",
    )
    // DEFAULT whenever lyrics are unstyled; a styled YANDEX player gets the YANDEX style.
    val lyricsStyle = when {
        !styledLyrics -> LyricsStyle.DEFAULT
        theme == PlayerTheme.SPOTIFY -> LyricsStyle.SPOTIFY
        else -> LyricsStyle.YANDEX
    }

    // In SPOTIFY lyrics mode the surface takes the animated vivid colour, matching the backdrop
    // drawn below.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = if (readLyricsMode(lyricsModeDelegate) && theme == PlayerTheme.SPOTIFY) readVivid(vividDelegate) else surfaceColor,
        contentColor = PlayerInk,
    ) {
        fullPlayerBody(
            containerOriginDelegate, uiTickDelegate, theme, surfaceColor, lyricsModeDelegate, vividDelegate,
            paletteDelegate, bitmapDelegate, progressDelegate, state, resumed, styledLyrics, foldContent,
            appleSwipe, navBottom, chromeK, showMusicVideo, apple, appleReveal, branded, hooks, onClose, song,
            onOpenQueue, onOpenActions, stageWidthPxDelegate, stageOriginDelegate, dragDelegate, progressFlow,
            lyricsStyle, motionEnabled, onSeek, playerAccent, context, coverRadius, coverRotation, autoHide,
            uiVisibleDelegate, coverSidePxDelegate, onPlayPause, onPrevious, onNext, onVideoQuality, cover,
            sizeDelegate, opacityDelegate, inlineLyricsDelegate, chromeDelegate, expressive, onDislike, onLike,
            titleOriginDelegate, titleWidthPxDelegate, onOpenArtist, onShuffle, scheme, onRepeat, onSpeed,
            onOpenClips, onAddToPlaylist, settingsDelegate,
        )
    }
}

private fun readVivid(vividDelegate: State<Color>): Color =
    vividDelegate.value

/**
 * Root of the player content: records its own root position for the floating title, counts touches
 * for auto-hide, and stacks the theme backdrop under the foreground layer.
 */
@Composable
private fun fullPlayerBody(
    containerOrigin: MutableState<Offset>,
    uiTick: MutableIntState,
    theme: PlayerTheme,
    surfaceColor: Color,
    lyricsMode: MutableState<Boolean>,
    vivid: State<Color>,
    palette: State<CoverPalette>,
    bitmap: MutableState<Bitmap?>,
    progress: State<Float>,
    state: MusicUiState,
    resumed: Boolean,
    styledLyrics: Boolean,
    foldContent: Modifier,
    appleSwipe: Modifier,
    navBottom: Float,
    chromeK: Float,
    showMusicVideo: Boolean,
    apple: Boolean,
    appleReveal: Float,
    branded: Boolean,
    hooks: PlayerHooks,
    onClose: () -> Unit,
    song: SongInfo,
    onOpenQueue: () -> Unit,
    onOpenActions: () -> Unit,
    stageWidthPx: MutableState<Float>,
    stageOrigin: MutableState<Offset>,
    drag: MutableState<Float?>,
    progressFlow: StateFlow<Float>,
    lyricsStyle: LyricsStyle,
    motionEnabled: Boolean,
    onSeek: (Float) -> Unit,
    playerAccent: Color,
    context: Context,
    coverRadius: Dp,
    coverRotation: FloatState,
    autoHide: Boolean,
    uiVisible: MutableState<Boolean>,
    coverSidePx: MutableState<Float>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (Int?) -> Unit,
    cover: String?,
    size: MutableState<Float>,
    opacity: MutableState<Float>,
    inlineLyrics: MutableState<Boolean>,
    chrome: State<Float>,
    expressive: Boolean,
    onDislike: () -> Unit,
    onLike: () -> Unit,
    titleOrigin: MutableState<Offset>,
    titleWidthPx: MutableState<Float>,
    onOpenArtist: () -> Unit,
    onShuffle: () -> Unit,
    scheme: ColorScheme,
    onRepeat: () -> Unit,
    onSpeed: () -> Unit,
    onOpenClips: () -> Unit,
    onAddToPlaylist: () -> Unit,
    settings: MutableState<Boolean>,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { containerOrigin.value = it.positionInRoot() }
            // Каждое касание экрана отмечается в uiTick.
            .pointerInput(Unit) {
                // The loop listens in the Initial pass and never consumes, so every control below
                // still receives the same events.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent(PointerEventPass.Initial)
                        uiTick.intValue += 1
                    }
                }
            },
    ) {
        // В режиме лирики у Spotify фон красится вивид-цветом, иначе — цветом поверхности.
        val backdropColor = if (lyricsMode.value && theme == PlayerTheme.SPOTIFY) vivid.value else surfaceColor
        // The first lambda paints the backdrop and the trailing one the foreground; the boolean is
        // false only for YANDEX.
        GlassScene(
            Modifier.fillMaxSize(),
            {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(backdropColor),
                )
                when (theme) {
                    // У Яндекс.Музыки поверх сплошного цвета ничего не рисуется.
                    PlayerTheme.YANDEX -> Unit
                    // As the reveal rises the APPLE backdrop's scrim weakens: at progress 1 it is
                    // 0.55 of full strength.
                    PlayerTheme.APPLE -> AppleBackdrop(bitmap.value, progress.value) {
                        PlayerBackdrop(bitmap.value, palette.value, 1f - progress.value.coerceIn(0f, 1f) * 0.45f)
                    }
                    // SPOTIFY draws its backdrop only on the cover view; in lyrics mode the vivid
                    // colour alone shows.
                    PlayerTheme.SPOTIFY -> if (!lyricsMode.value) SpotifyBackdrop(palette.value.seed)
                    else -> PlayerBackdrop(bitmap.value, palette.value)
                }
            },
            theme != PlayerTheme.YANDEX,
        ) {
            foregroundLayer(
                state, resumed, styledLyrics, foldContent, appleSwipe, navBottom, chromeK, showMusicVideo,
                theme, apple, appleReveal, branded, hooks, progress, onClose, song, onOpenQueue,
                onOpenActions, lyricsMode, stageWidthPx, stageOrigin, drag, progressFlow, lyricsStyle,
                motionEnabled, onSeek, playerAccent, context, coverRadius, coverRotation, autoHide,
                uiVisible, coverSidePx, onPlayPause, onPrevious, onNext, onVideoQuality, cover, size,
                opacity, palette, inlineLyrics, uiTick, chrome, expressive, onDislike, onLike,
                titleOrigin, titleWidthPx, onOpenArtist, onShuffle, scheme, onRepeat, onSpeed,
                onOpenClips, onAddToPlaylist, settings, containerOrigin,
            )
        }
    }
}

// Expressive seek bar of the full player screen.
// It draws the track, the filled active segment and the handle, and forwards
// drag events to the supplied callbacks.
@Composable
private fun ExpressiveSeekBar(
    value: Float,
    onChange: (Float) -> Unit,
    onCommit: (Float) -> Unit,
    onEnd: () -> Unit,
    enabled: Boolean,
    accent: Color,
) {
    // The whole 52 dp band takes the drag while only a 28 dp track is drawn inside it.
    val interactionMod = Modifier
        .fillMaxWidth()
        .height(52.dp)
        .seekTrack(value, enabled, "Перемотка", onChange = onChange, onCommit = onCommit, onEnd = onEnd)
    Box(modifier = interactionMod) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val h = 28.dp.toPx()
            val top = (size.height - h) / 2f
            // Handle position in pixels; the value is clamped so a stray fraction never draws
            // outside.
            val x = size.width * value.coerceIn(0f, 1f)
            val halfGap = 6.dp.toPx()
            val corner = CornerRadius(h / 2f, h / 2f)
            // The active bar stops half a gap before the handle and the inactive one starts half a
            // gap after; with width 300 px, value 0.5 and an 18 px half gap, active runs 0 to 132
            // and inactive 168 to 300.
            val activeEnd = (x - halfGap).coerceAtLeast(0f)
            // Drawn only once there is room left of the handle, and at least half the height wide
            // so its rounded ends never collapse.
            if (activeEnd > 0f) drawRoundRect(
                color = accent,
                topLeft = Offset(0f, top),
                size = Size(activeEnd.coerceAtLeast(h / 2f), h),
                cornerRadius = corner,
            )
            val inactiveStart = (x + halfGap).coerceAtMost(size.width)
            if (inactiveStart < size.width) drawRoundRect(
                color = Color.White.copy(alpha = .18f),
                topLeft = Offset(inactiveStart, top),
                size = Size(size.width - inactiveStart, h),
                cornerRadius = corner,
            )
            val handleW = 5.dp.toPx()
            // Clamped so the handle stays fully inside at 0 and at 1.
            val handleX = (x - handleW / 2f).coerceIn(0f, size.width - handleW)
            drawRoundRect(
                color = accent,
                topLeft = Offset(handleX, 0f),
                size = Size(handleW, size.height),
                cornerRadius = CornerRadius(handleW / 2f, handleW / 2f),
            )
        }
    }
}

/**
 * Square or rounded transport key that shrinks on press and can swap its icon for a spinner.
 */
@Composable
private fun ExpressiveKey(
    icon: ImageVector,
    description: String,
    container: Color,
    content: Color,
    modifier: Modifier,
    shape: Shape,
    onClick: () -> Unit,
    buffering: Boolean = false,
    iconSize: Dp = 28.dp,
) {
    val liquid = Appearance.liquidGlass
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val motionEnabled = motionEnabled()
    // The press shrink is skipped when motion is off or liquid glass is on.
    val target = if (pressed && motionEnabled && !liquid) 0.92f else 1f
    val springSpec: FiniteAnimationSpec<Float> =
        if (motionEnabled) spring(0.75f, 500f)
        else snap()
    val scale by animateFloatAsState(target, springSpec, label = "keyPress")
    // Liquid glass draws no container colour and uses PlayerInk for content, ignoring the given
    // colours.
    val keyContainer = if (liquid) Color.Transparent else container
    val keyContent = if (liquid) PlayerInk else content
    Surface(
        onClick = onClick,
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .glassSurface(
                shape,
                vinyl,
                liquid,
                0.54f,
                live = GlassLive.Full,
                material = GlassMaterial.Clear,
            )
            .semantics { contentDescription = description },
        shape = shape,
        color = keyContainer,
        contentColor = keyContent,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (buffering) {
                // A spinner takes the icon's place while buffering.
                CircularProgressIndicator(
                    modifier = Modifier.size(iconSize),
                    strokeWidth = 2.dp,
                    color = keyContent,
                )
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize))
            }
        }
    }
}

@Composable
private fun PlayerBackdrop(bitmap: Bitmap?, palette: CoverPalette, scrim: Float = 1f) {
    // 软化用的低分辨率纹理：缓存键只跟源位图有关，避免每帧重算。
    val soft = remember(bitmap) {
        bitmap?.let {
            val max = maxOf(it.width, it.height)
            if (max <= BACKDROP_PIXELS) it
            else {
                // A 1000×500 cover gives s = 0.032 and a 32×16 result; the minimum of 1 keeps
                // extreme shapes such as 3000×40 from scaling to zero height.
                val s = BACKDROP_PIXELS.toFloat() / max
                Bitmap.createScaledBitmap(
                    it,
                    (it.width * s).toInt().coerceAtLeast(1),
                    (it.height * s).toInt().coerceAtLeast(1),
                    true,
                )
            }
        }
    }
    // Cross-fades over 700 ms between the previous softened image and the new one when the cover
    // changes.
    Crossfade(
        targetState = soft,
        animationSpec = tween(700),
        label = "playerBackdrop",
    ) { image ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (image != null) {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { scaleX = 1.08f; scaleY = 1.08f }
                        .blurBackdrop(),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.Low,
                )
            } else {
                // Without a bitmap the palette background fills the area.
                Box(modifier = Modifier.fillMaxSize().background(palette.background))
            }
            // A darkening scrim from 0.42 at the top to 0.86 at the bottom, multiplied by scrim;
            // at scrim 0.55 it runs from about 0.23 to 0.47.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Black.copy(alpha = 0.42f * scrim),
                            0.45f to Color.Black.copy(alpha = 0.55f * scrim),
                            1f to Color.Black.copy(alpha = 0.86f * scrim),
                        ),
                    ),
                ),
            )
        }
    }
}

/** 背景软化：Android 12+ 用渲染引擎级模糊；更低版本靠低分辨率缩放的“真模糊”。 */
private fun Modifier.blurBackdrop(): Modifier =
    if (Build.VERSION.SDK_INT >= 31 && !Appearance.lightweight) {
        // Unbounded edge treatment lets the blur spread past the image bounds instead of fading at
        // its edges.
        blur(24.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
    } else {
        this
    }

/**
 * Seek bar plus current and total time; while dragging it shows the dragged position rather than
 * playback.
 */
@Composable
internal fun PlayerSeek(
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    onSeek: (Float) -> Unit,
    accent: Color,
    expressive: Boolean = false,
) {
    // Collected with the lifecycle, so updates stop while the screen is not at least started.
    val progress     by progressFlow.collectAsStateWithLifecycle()
    // null = 未在拖 -> 跟播放走；拖动中 = 进度指示器暂停跟随等落点，
    // 避免拖到一半被播放进度“抢走”。
    var seeking by remember { mutableStateOf<Float?>(null) }
    // 换歌 -> 无论上次停在哪都回到跟播放位置。
    LaunchedEffect(state.player.song?.key()) { seeking = null }
    // The bar is disabled while duration is unknown or zero, which also stops seeking to a
    // fraction of zero.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (expressive) {
            ExpressiveSeekBar(
                value    = seeking ?: progress,
                onChange = { seeking = it },
                onCommit = onSeek,
                onEnd    = { seeking = null },
                enabled  = state.player.durationMs > 0,
                accent   = accent,
            )
        } else {
            ThinSeek(
                value     = seeking ?: progress,
                onChange  = { seeking = it },
                onCommit  = onSeek,
                enabled   = state.player.durationMs > 0,
                active    = lerp(accent, Color.White, 0.28f),
                inactive  = Color.White.copy(alpha = 0.18f),
                trackHeight  = 5.dp,
                // 静止 11 / 拖动中 15。
                thumbHeight  = if (seeking != null) 15.dp else 11.dp,
                onEnd     = { seeking = null },
            )
        }
        // 当前/总时长分居左右两端。
        // 拖动中显示跟拇指位置对应的预览时间，否则显示播放位置。
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // With a 200000 ms track and a drag at 0.25 the left label reads 0:50; while playing
            // it follows the progress flow, otherwise the player's reported position.
            val shownMs = when {
                seeking != null -> (state.player.durationMs * (seeking ?: 0f)).toLong()
                state.player.isPlaying && state.player.durationMs > 0 ->
                    (state.player.durationMs * progress).toLong()
                else -> state.player.positionMs
            }
            Text(
                playerTime(shownMs),
                color = PlayerMuted, style = MaterialTheme.typography.labelMedium,
            )
            // Total duration stays on the right edge.
            Text(
                playerTime(state.player.durationMs),
                color = PlayerMuted, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Thin seek bar: a rounded track of [trackHeight] filled up to [value] in [active], with a round
 * thumb of [thumbHeight] when that is given. The whole [touchHeight] band takes the drag (see
 * [seekTrack]); [onEnd] runs when the gesture ends either way.
 */
@Composable
fun ThinSeek(
    value: Float,
    onChange: (Float) -> Unit,
    onCommit: (Float) -> Unit,
    enabled: Boolean,
    active: Color,
    inactive: Color,
    trackHeight: Dp,
    thumbHeight: Dp?,
    touchHeight: Dp = 32.dp,
    onEnd: () -> Unit,
) {
    // The track fills the band vertically centred, so the touch band can be taller than the
    // visible track.
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(touchHeight)
            .seekTrack(value, enabled, "Перемотка", onChange, onCommit, onEnd),
    ) {
        val h = trackHeight.toPx()
        val top = (size.height - h) / 2f
        val x = size.width * value.coerceIn(0f, 1f)
        // Inactive track first across the whole width, then the active part over it from the left
        // edge.
        drawRoundRect(inactive, Offset(0f, top), Size(size.width, h), CornerRadius(h / 2f, h / 2f))
        drawRoundRect(active, Offset(0f, top), Size(x, h), CornerRadius(h / 2f, h / 2f))
        // The thumb centre sits exactly at the value, so at 0 and 1 half of it overhangs the
        // track.
        if (thumbHeight != null) drawCircle(active, thumbHeight.toPx() / 2f, Offset(x, size.height / 2f))
    }
}

/**
 * Drag-to-seek over a horizontal track: the press jumps to the touched fraction, moving follows it
 * and the release commits it (see seekTrackGesture). Accessibility reads [value] under [label] and
 * can set the position directly, which commits it.
 */
private fun Modifier.seekTrack(
    value: Float,
    enabled: Boolean,
    label: String,
    onChange: (Float) -> Unit,
    onCommit: (Float) -> Unit,
    onEnd: () -> Unit,
): Modifier = composed {
    // The gesture loop outlives recompositions, so it reads the latest callbacks through states.
    val change = rememberUpdatedState(onChange)
    val commit = rememberUpdatedState(onCommit)
    val end = rememberUpdatedState(onEnd)
    semantics {
        contentDescription = label
        // Accessibility always sees a clamped value in 0 to 1.
        progressBarRangeInfo = ProgressBarRangeInfo(value.coerceIn(0f, 1f), 0f..1f)
        // An accessibility set commits at once and reports success; a disabled bar is marked
        // disabled instead.
        if (enabled) setProgress { commit.value(it.coerceIn(0f, 1f)); true } else disabled()
    }.then(
        if (enabled) Modifier.pointerInput(Unit) { awaitEachGesture { seekTrackGesture(change, 0f, commit, end) } }
        else Modifier,
    )
}

/**
 * Negative times show as 0:00; 125000 ms gives 2:05 and 3725000 ms gives 62:05, since minutes are
 * not split into hours.
 */
fun playerTime(ms: Long) =
    "${ms.coerceAtLeast(0) / 60000}:${((ms.coerceAtLeast(0) / 1000 % 60)).toString().padStart(2, '0')}"

/**
 * Лента текста песни: индикатор загрузки, сообщение об ошибке,
 * синхронизированные строки или простой текст.
 */
@Composable
private fun LyricsCarousel(
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    size: Float,
    opacity: Float,
    modifier: Modifier,
    onSeek: (Float) -> Unit,
    accent: Color,
    style: LyricsStyle = LyricsStyle.DEFAULT,
    tint: Color = Color.White,
) {
    // Branch order matters: loading wins over everything, then missing lyrics show the error or a
    // fallback message, then synced lines, and plain text last.
    val lyrics = state.lyrics
    when {
        state.isLyricsLoading -> Box(modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = accent)
        }
        lyrics == null -> Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                text = state.lyricsError ?: "Текст пока не найден",
                color = PlayerMuted,
                textAlign = TextAlign.Center,
            )
        }
        // Constraints are needed to place the active line at a fraction of the visible height.
        lyrics.hasTimings -> BoxWithConstraints(modifier) {
            val lines = lyrics.lines
            val isYandex = style == LyricsStyle.YANDEX
            // Контекст — на любом стиле, кроме DEFAULT. Karaoke-эффекты —
            // только когда анимации разрешены (lyricsAnimated + motionEnabled).
            val showContext = style != LyricsStyle.DEFAULT
            val animate = motionEnabled()
            val karaoke = Appearance.lyricsAnimated && animate

            val clock = rememberLyricsClock(state, progressFlow, karaoke)
            // derivedStateOf: перекомпоновка только при смене активной строки.
            val active = remember(lines, clock) { derivedStateOf { lyricsCarouselIndex(clock, lines) } }.value
            val listState = rememberLazyListState()

            // Целевая позиция активной строки: Я.Музыка ~40% от верха viewport, остальные — ~28%.
            val anchor = if (isYandex) 0.40f else 0.28f
            // With a 600 dp viewport and the 0.28 anchor this gives 168 − 30 = 138 dp; the 30 dp
            // roughly centres a line on the anchor.
            val topPad = (maxHeight * anchor - 30.dp).coerceAtLeast(0.dp)
            // Bottom padding of 60% of the height lets the last lines still scroll up to the
            // anchor.
            val bottomPad = maxHeight * 0.6f

            // Авто-скролл к активной строке — только для синхронизированного текста.
            LaunchedEffect(active, lyrics, maxHeight, size, animate) {
                scrollLyrics(active, listState, animate, anchor)
            }

            // 25 предвычисленных blur-уровней; на API < 31 список пуст.
            val density = LocalDensity.current
            // Built once per density so dp conversion happens here and not per row; level i blurs
            // by i quarter-dp, and levels at or under half a pixel stay null, e.g. level 1 at
            // density 2.
            val lyricBlur = remember(density) {
                val levels = ArrayList<RenderEffect?>(25)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    for (i in 0 until 25) {
                        val radiusPx = with(density) { (i.toFloat() * 0.25f).dp.toPx() }
                        levels.add(
                            if (radiusPx <= 0.5f) null
                            else BlurEffect(radiusPx, radiusPx, TileMode.Decal),
                        )
                    }
                }
                levels
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(top = topPad, bottom = bottomPad),
                horizontalAlignment = if (isYandex) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                // Every row gets the whole list so it can find the next line's time for its
                // karaoke duration.
                itemsIndexed(lines) { index, line ->
                    LyricsRow(
                        line = line,
                        index = index,
                        active = active,
                        lines = lines,
                        state = state,
                        onSeek = onSeek,
                        style = style,
                        animate = animate,
                        tint = tint,
                        showContext = showContext,
                        inactiveOpacity = opacity,
                        fontSize = size,
                        lyricBlur = lyricBlur,
                        clock = clock,
                        karaokeOn = karaoke,
                    )
                }
            }
        }
        else -> LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(vertical = 24.dp),
        ) {
            item {
                Text(
                    text = "Без синхронизации",
                    modifier = Modifier.fillMaxWidth(),
                    color = PlayerMuted,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // Unsynced text is one Text with a line height of 1.4 times the chosen size; null
            // plain text shows as empty.
            item {
                Text(
                    text = lyrics.plain ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    style = MaterialTheme.typography.titleLarge,
                    color = PlayerInk,
                    textAlign = TextAlign.Center,
                    lineHeight = (size * 1.4f).sp,
                    fontSize = size.sp,
                )
            }
        }
    }
}

/** Binary search for the index of the lyric line active at the clock's millisecond
 *  position; -1 when the clock is before the first line. */
internal fun lyricsCarouselIndex(
    clock: State<Long>,
    lines: List<LyricLine>,
): Int {
    // Finds the first line strictly later than the clock and steps back one; times 0, 5000, 9000
    // with the clock at 6000 end with lo 2 and return 1.
    val ms = clock.value
    var lo = 0
    var hi = lines.size
    // Requires lines sorted by time; among lines with equal times the last one wins, and an empty
    // list returns -1.
    while (lo < hi) {
        val mid = (lo + hi) / 2
        if (lines[mid].timeMs <= ms) lo = mid + 1 else hi = mid
    }
    return lo - 1
}

/** Returns the animated colour for a carousel line. */
private fun lyricsCarouselAccent(color: State<Color>) =
    color.value

/** Returns the animated reading-scale for a carousel line. */
private fun lyricsCarouselScale(scale: State<Float>) =
    scale.value

/** Returns the animated reading-alpha for a carousel line. */
private fun lyricsCarouselAlpha(alpha: State<Float>) =
    alpha.value

/** Returns the animated blur-dp for a carousel line. */
private fun lyricsCarouselBlur(blurDp: State<Float>) =
    blurDp.value

/**
 * One synced line. The active line shows at full size and opacity in [tint] (with the karaoke
 * sweep while [karaokeOn]); the others shrink, take [inactiveOpacity] and, with motion, blur by
 * their distance from it. Without [showContext] the lines beyond the neighbours fade to half that
 * opacity. A tap seeks to the line's start.
 */
@Composable
private fun LyricsRow(
    line: LyricLine,
    index: Int,
    active: Int,
    lines: List<LyricLine>,
    state: MusicUiState,
    onSeek: (Float) -> Unit,
    style: LyricsStyle,
    animate: Boolean,
    tint: Color,
    showContext: Boolean,
    inactiveOpacity: Float,
    fontSize: Float,
    lyricBlur: List<RenderEffect?>,
    clock: State<Long>,
    karaokeOn: Boolean,
) {
    // Before the first line active is -1, so no row is current and each row's distance is index +
    // 1.
    val current = index == active
    val distance = abs(index - active)
    val centered = style == LyricsStyle.YANDEX
    val duration = state.player.durationMs
    // Without motion every change snaps.
    val colorState = animateColorAsState(if (current) tint else PlayerInk, if (animate) tween(320) else snap(), label = "lyricColor")
    // Inactive lines shrink to 86% and grow back to full size when they become active.
    val scaleState = animateFloatAsState(if (current) 1f else 0.86f, if (animate) tween(320) else snap(), label = "lyricScale")
    val alphaState = animateFloatAsState(
        when {
            current -> 1f
            // With context shown every inactive line keeps the chosen opacity; otherwise only
            // direct neighbours do.
            showContext || distance == 1 -> inactiveOpacity
            else -> inactiveOpacity / 2f
        },
        if (animate) tween(320) else snap(), label = "lyricAlpha",
    )
    // 1.5 dp per line of distance, up to the 6 dp of the last precomputed level.
    val blurState = animateFloatAsState(
        if (animate && !current) (distance * 1.5f).coerceAtMost(6f) else 0f,
        if (animate) tween(320) else snap(), label = "lyricBlur",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = duration > 0) { onSeek((line.timeMs.toFloat() / duration).coerceIn(0f, 1f)) }
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .graphicsLayer {
                // Animated values are read inside the layer block, so each frame updates the layer
                // without recomposing the row.
                val k = lyricsCarouselScale(scaleState)
                scaleX = k
                scaleY = k
                alpha = lyricsCarouselAlpha(alphaState)
                // Centred lines scale around their middle; left-aligned lines scale from the left
                // edge so they stay flush.
                transformOrigin = TransformOrigin(if (centered) 0.5f else 0f, 0.5f)
                // Levels are a quarter dp apart (6 dp is level 24); below API 31 the list is empty.
                renderEffect = lyricBlur.getOrNull((lyricsCarouselBlur(blurState) * 4f).roundToInt())
            },
        contentAlignment = if (centered) Alignment.Center else Alignment.CenterStart,
    ) {
        // A line lasts until the next line starts, and the last line until the end of the song.
        KaraokeLine(
            line,
            line.durationUntil(lines.getOrNull(index + 1)?.timeMs ?: duration),
            clock,
            karaokeOn && current,
            TextStyle(
                fontSize = fontSize.sp,
                lineHeight = (fontSize * 1.25f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            ),
            lyricsCarouselAccent(colorState),
        )
    }
}

/**
 * Brings the active line (or the first one before the lyrics start) to the top of the list's
 * content area. The list's top padding already puts that spot at [anchor] of the height.
 */
private suspend fun scrollLyrics(active: Int, listState: LazyListState, animate: Boolean, anchor: Float) {
    // Before the lyrics start the index is -1 and the list goes to the first line.
    val target = active.coerceAtLeast(0)
    if (animate) listState.animateScrollToItem(target) else listState.scrollToItem(target)
}

// Main content of the full-screen player: the canvas video, the header, the
// cover/lyrics stage, the transport controls and the collapsing title.
@Composable
private fun BoxScope.foregroundLayer(
    state: MusicUiState,
    resumed: Boolean,
    styledLyrics: Boolean,
    foldContent: Modifier,
    appleSwipe: Modifier,
    navBottom: Float,
    chromeK: Float,
    showMusicVideo: Boolean,
    theme: PlayerTheme,
    apple: Boolean,
    appleReveal: Float,
    branded: Boolean,
    hooks: PlayerHooks,
    progress: State<Float>,
    onClose: () -> Unit,
    song: SongInfo,
    onOpenQueue: () -> Unit,
    onOpenActions: () -> Unit,
    lyricsMode: MutableState<Boolean>,
    stageWidthPx: MutableState<Float>,
    stageOrigin: MutableState<Offset>,
    drag: MutableState<Float?>,
    progressFlow: StateFlow<Float>,
    lyricsStyle: LyricsStyle,
    motionEnabled: Boolean,
    onSeek: (Float) -> Unit,
    playerAccent: Color,
    context: Context,
    coverRadius: Dp,
    coverRotation: FloatState,
    autoHide: Boolean,
    uiVisible: MutableState<Boolean>,
    coverSidePx: MutableState<Float>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (Int?) -> Unit,
    cover: String?,
    size: MutableState<Float>,
    opacity: MutableState<Float>,
    palette: State<CoverPalette>,
    inlineLyrics: MutableState<Boolean>,
    uiTick: MutableIntState,
    chrome: State<Float>,
    expressive: Boolean,
    onDislike: () -> Unit,
    onLike: () -> Unit,
    titleOrigin: MutableState<Offset>,
    titleWidthPx: MutableState<Float>,
    onOpenArtist: () -> Unit,
    onShuffle: () -> Unit,
    scheme: ColorScheme,
    onRepeat: () -> Unit,
    onSpeed: () -> Unit,
    onOpenClips: () -> Unit,
    onAddToPlaylist: () -> Unit,
    settings: MutableState<Boolean>,
    containerOrigin: MutableState<Offset>,
) {
            val canvas = state.player.canvas
            // Reset the failure flag whenever the canvas clip changes.
            var canvasFailed by remember(canvas?.url) { mutableStateOf(false) }
            // Canvas video plays only while resumed and playing, never under styled lyrics or in
            // lightweight mode.
            if (resumed && state.player.isPlaying && !styledLyrics && !Appearance.lightweight) {
                Crossfade(
                    targetState = if (canvas != null && !canvasFailed) canvas else null,
                    animationSpec = tween(450),
                    label = "canvas",
                ) { active ->
                    if (active != null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The URL check ignores a late failure from the clip still fading out, so
                        // it cannot mark the new clip as failed.
                        ClipVideo(active, { if (active.url == canvas?.url) canvasFailed = true }, Modifier.fillMaxSize())
                        // Darkens the video toward the bottom so the controls over it stay
                        // readable.
                        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(alpha = .35f), .5f to Color.Black.copy(alpha = .45f), 1f to Color.Black.copy(alpha = .82f))))
                        Text(active.source.label, Modifier.align(Alignment.BottomEnd).padding(18.dp).background(Color.Black.copy(alpha = .35f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp), Color.White.copy(alpha = .72f), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .then(foldContent)
                    .then(appleSwipe)
                    .statusBarsPadding().padding(bottom = (navBottom * chromeK).dp).padding(horizontal = 22.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (apple) {
                    // The two header variants cross-fold into each other as the Apple reveal progresses.
                    if (appleReveal < 1f) {
                        // At reveal 0.3 the cover header folds to 0.7 of its height and opacity
                        // while the lyrics header shows at 0.3, lifted by 0.7 of 16 dp.
                        Box(Modifier.chromeFold(1f - appleReveal), contentAlignment = Alignment.TopStart) {
                            ThemedHeader(theme, hooks, false)
                        }
                    }
                    if (appleReveal > 0f) {
                        Box(
                            Modifier
                                .chromeFold(appleReveal)
                                .graphicsLayer { translationY = -16.dp.toPx() * (1f - appleReveal) },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            ThemedHeader(theme, hooks, true)
                        }
                    }
                } else {
                    if (branded) ThemedHeader(theme, hooks) else Row(
                        Modifier.chromeFold(if (theme == PlayerTheme.DEFAULT) chromeK * (1f - progress.value.coerceIn(0f, 1f)) else 1f).fillMaxWidth().height(56.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onClose, modifier = Modifier.glassControl(CircleShape, vinyl)) {
                            Icon(Icons.Rounded.KeyboardArrowDown, null)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "Сейчас звучит",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                if (state.queueCount > 0) "Трек ${state.queuePosition.coerceAtLeast(1)} из ${state.queueCount}" else sourceName(song.source),
                                color = PlayerMuted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Row(Modifier.glassControl(CircleShape, vinyl), verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = onOpenQueue) {
                                Icon(Icons.Rounded.QueueMusic, null)
                            }
                            // The menu anchor gives the actions popup a position at the overflow
                            // button.
                            TrackMenuAnchor(onOpenActions) { anchor, open ->
                                IconButton(onClick = open, modifier = anchor) { Icon(Icons.Rounded.MoreVert, null) }
                            }
                        }
                    }
                }
                // On the default theme the stage drops up to 10 dp lower as lyrics reveal.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 16.dp + 10.dp * (if (theme == PlayerTheme.DEFAULT) progress.value.coerceIn(0f, 1f) else 0f), bottom = 8.dp),
                ) {
                    BoxWithConstraints(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .onSizeChanged { stageWidthPx.value = it.width.toFloat().coerceAtLeast(1f) }
                            .onGloballyPositioned { stageOrigin.value = it.positionInRoot() }
                            .then(if (apple) Modifier.clipToBounds() else Modifier)
                            .draggable(
                                // A horizontal swipe over 65% of the stage width moves between cover and lyrics.
                                rememberDraggableState { delta ->
                                    drag.value = ((drag.value ?: if (lyricsMode.value) 1f else 0f) - delta / (stageWidthPx.value * 0.65f)).coerceIn(0f, 1f)
                                },
                                Orientation.Horizontal,
                                enabled = theme != PlayerTheme.YANDEX,
                                onDragStopped = {
                                    val settled = drag.value
                                    if (settled != null) lyricsMode.value = settled > 0.5f
                                    drag.value = null
                                },
                            ),
                    ) {
                        FullPlayerBoxContent(
                            lyricsMode, showMusicVideo, progress, state, progressFlow, playerAccent, lyricsStyle, apple,
                            motionEnabled, appleReveal, onSeek, theme, coverRadius, styledLyrics, coverRotation, autoHide,
                            context, song, hooks, onPlayPause, onPrevious, onNext, onVideoQuality, size, opacity,
                            coverSidePx, uiVisible, inlineLyrics, palette, cover, uiTick,
                        )
                    }
                    // The strip under the stage is 64 dp on SPOTIFY and 28 dp elsewhere, and folds
                    // away with the chrome.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(if (theme == PlayerTheme.SPOTIFY) 64.dp else 28.dp)
                            .chromeFold(chromeK),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (theme == PlayerTheme.SPOTIFY) {
                            // SPOTIFY shows a one-line lyric preview under the cover outside
                            // lyrics mode.
                            if (!lyricsMode.value) SpotifyLyricLine(state, progressFlow, Modifier.fillMaxSize())
                        } else if (!lyricsMode.value && drag.value == null && theme != PlayerTheme.APPLE && theme != PlayerTheme.YANDEX) {
                            Text(
                                "Смахните обложку влево — текст песни",
                                color = PlayerMuted,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                if (apple) {
                    if (appleReveal < 1f) {
                        Column(
                            Modifier
                                .chromeFold(1f - appleReveal)
                                .graphicsLayer { translationY = -56.dp.toPx() * appleReveal },
                        ) {
                            // The cover body slides up by up to 56 dp and fades out as the APPLE
                            // reveal grows.
                            AppleBody(hooks, false)
                        }
                    }
                    if (appleReveal > 0f) {
                        Column(
                            Modifier
                                .chromeFold(appleReveal)
                                .graphicsLayer { translationY = 36.dp.toPx() * (1f - appleReveal) },
                        ) {
                            // The lyrics body slides up from 36 dp below into place as the reveal
                            // completes.
                            AppleBody(hooks, true)
                        }
                    }
                } else if (branded) {
                    ThemedBody(theme, hooks)
                } else {
                    // Only the default theme folds this body with the chrome alpha.
                    Column(Modifier.chromeFold(if (theme == PlayerTheme.DEFAULT) chrome.value else 1f)) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(
                                Modifier
                                    .weight(1f)
                                    .onGloballyPositioned {
                                        // Root position and width feed the floating title's start
                                        // position and starting width.
                                        titleOrigin.value = it.positionInRoot()
                                        titleWidthPx.value = it.size.width.toFloat()
                                    }
                                    // The default theme draws the title in the floating overlay instead.
                                    .graphicsLayer { alpha = if (theme == PlayerTheme.DEFAULT && !showMusicVideo) 0f else 1f },
                            ) {
                                Text(
                                    song.songName ?: "Без названия",
                                    fontWeight = FontWeight.Bold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    style = if (expressive) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.headlineSmall,
                                )
                                Text(
                                    song.singers ?: "",
                                    Modifier.clickable(onClick = onOpenArtist),
                                    color = PlayerMuted,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                            // Dislike is dropped in expressive mode to leave room for the larger
                            // keys.
                            if (!expressive) IconButton(onClick = onDislike) {
                                Icon(Icons.Rounded.ThumbDown, null)
                            }
                            IconButton(onClick = onLike) {
                                Icon(
                                    if (song.key() in state.likedKeys) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                                    "Нравится",
                                    Modifier.size(if (expressive) 32.dp else 28.dp),
                                    tint = playerAccent,
                                )
                            }
                        }
                        PlayerSeek(state, progressFlow, onSeek, playerAccent, expressive)
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 20.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Expressive uses the theme's default toggle colours; otherwise
                            // checked toggles get a faint accent container.
                            val colors = if (expressive) {
                                IconButtonDefaults.iconToggleButtonColors()
                            } else {
                                IconButtonDefaults.iconToggleButtonColors(
                                    checkedContainerColor = playerAccent.copy(alpha = 0.15f),
                                    checkedContentColor = playerAccent,
                                )
                            }
                            IconToggleButton(checked = state.shuffle, onCheckedChange = { onShuffle() }, colors = colors) {
                                Icon(Icons.Rounded.Shuffle, "Перемешать", tint = if (state.shuffle) playerAccent else PlayerMuted)
                            }
                            if (expressive) {
                                ExpressiveKey(
                                    Icons.Rounded.SkipPrevious,
                                    "Предыдущий",
                                    scheme.primaryContainer,
                                    scheme.onPrimaryContainer,
                                    Modifier.size(64.dp),
                                    CircleShape,
                                    onPrevious,
                                )
                                // Play key is 128×92 dp with a 38 dp icon and shows the spinner
                                // while buffering.
                                ExpressiveKey(
                                    if (state.player.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                                    if (state.player.isPlaying) "Пауза" else "Воспроизвести",
                                    scheme.primary,
                                    scheme.onPrimary,
                                    Modifier.size(128.dp, 92.dp),
                                    RoundedCornerShape(36.dp),
                                    onPlayPause,
                                    state.player.isBuffering,
                                    38.dp,
                                )
                                ExpressiveKey(
                                    Icons.Rounded.SkipNext,
                                    "Следующий",
                                    scheme.primaryContainer,
                                    scheme.onPrimaryContainer,
                                    Modifier.size(64.dp),
                                    CircleShape,
                                    onNext,
                                )
                            } else {
                                TransportButton(direction = -1, accent = playerAccent, onClick = onPrevious)
                                TransportButton(
                                    playing = state.player.isPlaying,
                                    buffering = state.player.isBuffering,
                                    primary = true,
                                    accent = playerAccent,
                                    liquidGlass = Appearance.liquidGlass,
                                    onClick = onPlayPause,
                                )
                                TransportButton(direction = 1, accent = playerAccent, onClick = onNext)
                            }
                            IconToggleButton(checked = state.repeatOne, onCheckedChange = { onRepeat() }, colors = colors) {
                                Icon(
                                    if (state.repeatOne) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                                    "Повтор трека",
                                    tint = if (state.repeatOne) playerAccent else PlayerMuted,
                                )
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedButton(
                                onClick = onSpeed,
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = PlayerInk),
                            ) {
                                // Whole speeds lose their decimal: 1.0 shows 1× and 1.25 shows
                                // 1.25×.
                                Text(state.playbackSpeed.toString().removeSuffix(".0") + "×")
                            }
                            Row(
                                if (expressive) Modifier else Modifier
                                    .clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.06f))
                                    .border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape)
                                    .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                IconButton(onClick = onOpenClips) {
                                    Icon(Icons.Rounded.VideoLibrary, null)
                                }
                                // This toggle writes lyricsMode directly and bypasses the inline
                                // lyrics routing of openLyrics.
                                FilledTonalIconToggleButton(
                                    checked = lyricsMode.value,
                                    onCheckedChange = { lyricsMode.value = it },
                                    colors = IconButtonDefaults.filledTonalIconToggleButtonColors(
                                        containerColor = Color.White.copy(alpha = 0.12f),
                                        contentColor = PlayerInk,
                                        checkedContainerColor = playerAccent,
                                        checkedContentColor = Color.Black,
                                    ),
                                ) {
                                    Icon(Icons.Rounded.Notes, null)
                                }
                                IconButton(onClick = onAddToPlaylist) {
                                    Icon(Icons.Rounded.PlaylistAdd, null)
                                }
                                // Opens the text style dialog composed in FullPlayer.
                                IconButton(onClick = { settings.value = true }) {
                                    Icon(Icons.Rounded.Tune, null)
                                }
                            }
                        }
                    }
                }
            }
            // Floating title that travels from under the cover into the header as the sheet collapses.
            if (!showMusicVideo && theme == PlayerTheme.DEFAULT && titleWidthPx.value > 1f && coverSidePx.value > 1f) {
                val p = progress.value.coerceIn(0f, 1f)
                val endScale = 0.85f
                Column(
                    Modifier
                        .titleLayout(endScale, p, stageWidthPx, titleWidthPx, titleOrigin, containerOrigin, stageOrigin)
                        .graphicsLayer {
                            // Scale shrinks linearly to 0.85: at p 0.5 it is 0.925, anchored at
                            // the top-left corner where titleLayout places the text.
                            val k = (endScale - 1f) * p + 1f
                            scaleX = k
                            scaleY = k
                            transformOrigin = TransformOrigin(0f, 0f)
                        },
                ) {
                    Text(
                        song.songName ?: "Без названия",
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (p > 0.5f) 1 else 2,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        song.singers ?: "",
                        Modifier.clickable(onClick = onOpenArtist),
                        color = PlayerMuted,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    )
                }
            }
            if (theme == PlayerTheme.DEFAULT) {
                // The handle shows when the chrome is hidden or lyrics are revealing: chrome 1 and
                // progress 0.3 give alpha 0.3.
                val handleAlpha = max(1f - chromeK, progress.value).coerceIn(0f, 1f)
                if (handleAlpha > 0.01f) {
                    Box(
                        Modifier
                            .align(Alignment.TopCenter)
                            .statusBarsPadding()
                            .padding(top = 10.dp)
                            .size(40.dp, 5.dp)
                            .graphicsLayer { alpha = handleAlpha }
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.45f)),
                    )
                }
            }
}

/**
 * Lays out the shared stage: the music video, the lyrics carousel, the inline YANDEX lyrics, the
 * share and size buttons, and the cover that shrinks or slides away as the reveal grows.
 */
@Composable
private fun BoxWithConstraintsScope.FullPlayerBoxContent(
    lyricsMode: MutableState<Boolean>,
    showMusicVideo: Boolean,
    progress: State<Float>,
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    playerAccent: Color,
    lyricsStyle: LyricsStyle,
    apple: Boolean,
    motionEnabled: Boolean,
    appleReveal: Float,
    onSeek: (Float) -> Unit,
    theme: PlayerTheme,
    coverRadius: Dp,
    styledLyrics: Boolean,
    coverRotation: FloatState,
    autoHide: Boolean,
    context: Context,
    song: SongInfo,
    hooks: PlayerHooks,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (Int?) -> Unit,
    size: MutableState<Float>,
    opacity: MutableState<Float>,
    coverSidePx: MutableState<Float>,
    uiVisible: MutableState<Boolean>,
    inlineLyrics: MutableState<Boolean>,
    palette: State<CoverPalette>,
    cover: String?,
    uiTick: MutableIntState,
) {
    // Cover / video / lyrics share one zone: the cover is a square on the
    // short edge, the video is 16:9 and the lyrics lie on top of both.
    val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
    val shortEdge = minOf(maxWidth, maxHeight)
    // Cover square side, tracked in px.
    val coverSide = shortEdge
    // Written on every composition so the floating title overlay knows the cover has been
    // measured.
    coverSidePx.value = with(LocalDensity.current) { coverSide.toPx() }
    // With lyrics shown over a video the video zone is limited to 36% of the height.
    val videoWithLyrics = showMusicVideo && (lyricsMode.value || progress.value > 0.01f)
    // Video zone height: limited while lyrics are shown, otherwise the whole area.
    val videoH = if (videoWithLyrics) {
        minOf(maxWidth * (9f / 16f), maxHeight * 0.36f)
    } else {
        minOf(maxWidth * (9f / 16f), maxHeight)
    }
    // The video is never composed with a zero height.
    if (showMusicVideo && videoH > 0.dp) {
        val videoMod = Modifier
            .align(if (videoWithLyrics) Alignment.TopCenter else Alignment.Center)
            .width(videoH * (16f / 9f))
            .height(videoH)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black)
        Box(videoMod) {
            YouTubePlayerPicture(
                song,
                true,
                true,
                onPlayPause,
                onPrevious,
                onNext,
                state.player.videoHeights,
                state.player.videoQuality,
                onVideoQuality,
            ) {
                // The cover image is the content shown inside the video picture's slot.
                CoverImage(
                    cover,
                    Modifier.fillMaxSize(),
                    CoverCache.playerCoverSize,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                    )
                }
            }
        }
    }

    // Lyrics lie over the cover zone; with a video they start right below it.
    if (progress.value > 0.01f) {
        LyricsCarousel(
            state,
            progressFlow,
            size.value,
            opacity.value,
            Modifier
                .fillMaxSize()
                .padding(
                    top =
                        if (videoWithLyrics) {
                            // With a video the lyrics start 12 dp below it; the other branches
                            // pick a fixed top per style, and the last one gives 110 dp on a 360
                            // dp stage.
                            videoH + 12.dp
                        } else if (theme == PlayerTheme.APPLE || lyricsStyle == LyricsStyle.SPOTIFY) {
                            8.dp
                        } else if (lyricsStyle == LyricsStyle.YANDEX) {
                            52.dp
                        } else if (theme == PlayerTheme.DEFAULT) {
                            // Дефолт: отступ побольше.
                            68.dp
                        } else {
                            shortEdge / 4 + 20.dp
                        },
                )
                .fadeEdges(30.dp, 56.dp)
                .graphicsLayer {
                    if (apple) {
                        val t = progress.value
                        // Without motion the lyrics fade is skipped: alpha snaps from 0 to 1 once
                        // progress passes 0.45. With motion it ramps over a 0.45 window, e.g.
                        // appleReveal 0.225 gives 0.5, and 0.45 or more gives 1.
                        alpha = if (!motionEnabled) {
                            if (t > 0.45f) 1f else 0f
                        } else {
                            (appleReveal / 0.45f).coerceIn(0f, 1f)
                        }
                        translationX = if (appleReveal < 1f) ((t - appleReveal) / (1f - appleReveal)).coerceIn(0f, 1f) else 0f
                        cameraDistance = 16f * density
                    }
                },
            onSeek,
            playerAccent,
            lyricsStyle,
            lerp(palette.value.seed, Color.White, 0.65f),
        )
    }
    // YANDEX без видео: кнопка размера лирики — в правом верхнем углу.
    if (!showMusicVideo && lyricsStyle == LyricsStyle.YANDEX) {
        // Shown in the top-right corner whenever the YANDEX style is on without a video, using the
        // hooks' lyrics toggle.
        YandexLyricsSizeButton(
            true,
            hooks.onToggleLyrics,
            Modifier.align(Alignment.TopEnd),
        )
    }
    // Дефолтная тема: круглая кнопка «Поделиться» в правом верхнем углу,
    // проявляется вместе с раскрытием лирики.
    if (!showMusicVideo && theme == PlayerTheme.DEFAULT && progress.value > 0.02f) {
        // The share button fades in with the reveal and is not composed below 2%.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp)
                .size(36.dp)
                .graphicsLayer { this.alpha = progress.value }
                .then(
                    if (Appearance.liquidGlass) {
                        Modifier.glassControl(CircleShape, vinyl)
                    } else {
                        Modifier
                            .clip(CircleShape)
                            .background(Color(0xFF242428))
                            .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape)
                    },
                )
                .clickable {
                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            listOfNotNull(song.singers, song.songName).joinToString(" — "),
                        )
                    }
                    context.startActivity(
                        android.content.Intent.createChooser(intent, "Поделиться"),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Rounded.Share,
                contentDescription = "Поделиться",
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }

    // Лирика инлайн внутри квадрата обложки: если inlineLyrics включён и
    // lyricsMode выключен — лирика живёт прямо на квадрате.
    if (!showMusicVideo && theme == PlayerTheme.YANDEX &&
        inlineLyrics.value && !lyricsMode.value
    ) {
        // Inline lyrics fill the cover square with a faint veil, at 85% of the chosen size and
        // with tighter edge fades.
        Box(
            modifier = Modifier
                .size(coverSide)
                .align(Alignment.TopCenter)
                .clip(RoundedCornerShape(coverRadius))
                .background(Color.White.copy(alpha = 0.1f)),
        ) {
            LyricsCarousel(
                state,
                progressFlow,
                size.value * 0.85f,
                opacity.value,
                Modifier
                    .fillMaxSize()
                    .padding(top = 44.dp)
                    .fadeEdges(12.dp, 28.dp),
                onSeek,
                playerAccent,
                LyricsStyle.YANDEX,
                PlayerInk,
            )
            // Кнопка размера лирики — в правом верхнем углу квадрата.
            YandexLyricsSizeButton(
                false,
                { lyricsMode.value = true },
                Modifier.align(Alignment.TopEnd).padding(4.dp),
            )
        }
    } else if (!showMusicVideo && theme != PlayerTheme.APPLE && !(styledLyrics && progress.value > 0.95f)) {
        // Обложка: тап (при autoHide) показывает UI, действие доступности
        // переключает лирику.
        Box(
            modifier = Modifier
                .size(coverSide)
                .align(Alignment.TopCenter)
                .graphicsLayer {
                    // Reading progress in the layer block updates the transform each frame without
                    // recomposing.
                    val p = progress.value
                    if (motionEnabled) {
                        rotationZ = coverRotation.floatValue
                    }
                    if (theme == PlayerTheme.YANDEX) {
                        // YANDEX slides the cover left by the full stage width at full reveal.
                        translationX = -widthPx * p
                    } else {
                        // At p 1 the cover halves in size around its centre, and moving up by a
                        // quarter of its side puts its top back at the stage top.
                        val scale = 1f - 0.5f * p
                        scaleX = scale
                        scaleY = scale
                        translationY = -shortEdge.toPx() * 0.25f * p
                    }
                }
                .semantics {
                    contentDescription = "Обложка трека"
                    // Accessibility activation toggles lyrics, with a label for the current
                    // direction.
                    onClick(
                        label = if (lyricsMode.value) "Развернуть обложку" else "Показать текст",
                    ) {
                        lyricsMode.value = !lyricsMode.value
                        true
                    }
                }
                .clip(RoundedCornerShape(coverRadius))
                .background(Color.Black.copy(alpha = 0.35f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = autoHide,
                ) { uiVisible.value = true; uiTick.intValue++ },
            contentAlignment = Alignment.Center,
        ) {
            CoverImage(
                cover,
                Modifier.fillMaxSize(),
                CoverCache.playerCoverSize,
            ) {
                Icon(
                    imageVector = Icons.Rounded.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = playerAccent,
                )
            }
        }
    }
}

/** Readers and writers of the layout holders, so the read happens inside the layer or layout block. */
private fun progressValue(progress: State<Float>): Float = progress.value
private fun widthOfStage(stageWidthPx: MutableState<Float>): Float = stageWidthPx.value
private fun widthOfTitle(titleWidthPx: MutableState<Float>): Float = titleWidthPx.value
private fun originOfTitle(titleOrigin: MutableState<Offset>): Offset = titleOrigin.value
private fun originOfContainer(containerOrigin: MutableState<Offset>): Offset = containerOrigin.value
private fun originOfStage(stageOrigin: MutableState<Offset>): Offset = stageOrigin.value
private fun setSizeState(size: MutableState<Float>, value: Float) { size.value = value }
private fun setOpacityState(opacity: MutableState<Float>, value: Float) { opacity.value = value }

/**
 * Fades with the reveal; with motion on APPLE it also lowers the layer by 55% of its height times
 * the unrevealed part, e.g. 27.5% at reveal 0.5.
 */
private fun appleLayer(apple: Boolean, motionEnabled: Boolean, appleReveal: Float, progress: State<Float>, g: GraphicsLayerScope) {
    g.alpha = progressValue(progress)
    if (apple && motionEnabled) g.translationY = g.size.height * 0.55f * (1f - appleReveal)
}
/**
 * Shares name then singers joined by a dash; the new-task flag allows starting from a non-activity
 * context, and runCatching drops a failure to start the chooser.
 */
private fun shareSong(boxScope: BoxWithConstraintsScope, song: SongInfo, context: Context) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, listOfNotNull(song.songName, song.singers).joinToString(" — "))
    }
    runCatching { context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
private fun applyCoverFlip(
    side: Dp,
    theme: PlayerTheme,
    motionEnabled: Boolean,
    coverRotation: FloatState,
    widthPx: Float,
    progress: State<Float>,
    g: GraphicsLayerScope,
) {
    // Arc peaks at 1 at mid reveal and is 0 at both ends, driving the tilt and lift.
    val p = progressValue(progress).coerceIn(0f, 1f)
    val arc = sin(p * PI).toFloat()
    g.cameraDistance = 18f * g.density
    val sidePx = g.run { side.toPx() }
    // On the default theme the cover shrinks toward a 56 dp thumbnail, clamped to 0.1 to 0.5: a
    // 280 dp side gives 0.2; other themes use 0.25.
    val scale = if (theme == PlayerTheme.DEFAULT) (g.run { 56.dp.toPx() } / sidePx).coerceIn(0.1f, 0.5f) else 0.25f
    // With motion the cover makes one extra full turn around its vertical axis as the reveal
    // completes.
    g.rotationY = if (motionEnabled) -(coverRotation.floatValue + 360f) * progressValue(progress) else 0f
    g.rotationZ = if (motionEnabled) -10f * arc else 0f
    // Moving up by half the lost size keeps the shrunk cover's top edge at the original top; with
    // motion it also lifts by 24 dp mid-way.
    g.translationY = -((1f - scale) * sidePx / 2f) * progressValue(progress) + if (motionEnabled) -g.run { 24.dp.toPx() } * arc else 0f
    g.transformOrigin = TransformOrigin(0.5f, 0.5f)
    g.scaleX = 1f - (1f - scale) * progressValue(progress)
    g.scaleY = g.scaleX
    // At full reveal the cover centre moves from mid-width to half the small size, putting its
    // left edge at the stage's left edge.
    g.translationX = -(widthPx / 2f - sidePx * scale / 2f) * progressValue(progress)
}
// Moves and widens the title from its own position toward the spot beside the small cover as p goes from 0 to 1.
private fun Modifier.titleLayout(
    endScale: Float,
    p: Float,
    stageWidthPx: MutableState<Float>,
    titleWidthPx: MutableState<Float>,
    titleOrigin: MutableState<Offset>,
    containerOrigin: MutableState<Offset>,
    stageOrigin: MutableState<Offset>,
) = layout { measurable, c ->
    val gap = 12.dp.roundToPx()
    val railSize = 56.dp.toPx()
    // Width left beside the small cover after the 56 dp rail, the gap and 52 dp of fixed space, at
    // least 1 px.
    val reservedWidth = (widthOfStage(stageWidthPx) - railSize - gap - 36.dp.toPx() - 16.dp.toPx()).coerceAtLeast(1f)
    // Dividing by endScale makes the later 0.85 scale land the text exactly on the reserved width;
    // with title 900 px and reserved 880 px, p 0.5 gives about 968 px.
    val maxWidth = (widthOfTitle(titleWidthPx) + (reservedWidth / endScale - widthOfTitle(titleWidthPx)) * p).roundToInt().coerceAtLeast(1)
    val placeable = measurable.measure(Constraints(maxWidth = maxWidth))
    // Both ends are taken relative to the container so they share its coordinate space.
    val start = originOfTitle(titleOrigin) - originOfContainer(containerOrigin)
    // The end spot sits right of the rail and gap, vertically centred on the rail using the scaled
    // text height.
    val end = originOfStage(stageOrigin) - originOfContainer(containerOrigin) + Offset(railSize + gap, (railSize - placeable.height * endScale) / 2)
    // The overlay fills its parent and places the text itself, so placement alone moves it.
    layout(c.maxWidth, c.maxHeight) {
        // Position interpolates linearly: p 0 is the body title's spot and p 1 the header slot.
        placeable.place(((end.x - start.x) * p + start.x).roundToInt(), ((end.y - start.y) * p + start.y).roundToInt())
    }
}
private fun saveSize(prefs: SharedPreferences, size: MutableState<Float>, value: Float) {
    setSizeState(size, value)
    // The state changes at once; apply writes the preference asynchronously.
    prefs.edit().putFloat("size", value).apply()
}
private fun saveOpacity(prefs: SharedPreferences, opacity: MutableState<Float>, value: Float) {
    setOpacityState(opacity, value)
    prefs.edit().putFloat("opacity", value).apply()
}
/**
 * Offscreen compositing makes the DstIn mask cut only this layer's pixels and not the backdrop
 * behind it.
 */
private fun Modifier.fadeEdges(top: Dp, bottom: Dp) = if (Appearance.lightweight) this else graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }.drawWithContent {
    drawContent()
    val h = size.height.coerceAtLeast(1f)
    // Each fade is capped at 45% of the height so the gradient stops stay in order; 30 dp on a 400
    // px height gives 0.075.
    val t = (top.toPx() / h).coerceIn(0f, 0.45f)
    val b = (bottom.toPx() / h).coerceIn(0f, 0.45f)
    drawRect(Brush.verticalGradient(0f to Color.Transparent, t to Color.Black, (1f - b) to Color.Black, 1f to Color.Transparent), blendMode = BlendMode.DstIn)
}
/**
 * Reports the child's height times fold while placing it at full size from the top, so siblings
 * close up over it: a 56 dp header at 0.5 takes 28 dp and is half transparent.
 */
private fun Modifier.chromeFold(fold: Float) = layout { measurable, c -> val p = measurable.measure(c); layout(p.width, (p.height * fold).roundToInt()) { p.place(0, 0) } }.graphicsLayer { alpha = fold }
