package com.alsalin.android

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

private const val BACKDROP_PIXELS = 32

val PlayerInk = Color(0xFFF4F4F2)

val PlayerMuted = Color(0xFFB9BDC4)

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
    onVideoQuality: (Int) -> Unit = {},
    foldContent: Modifier = Modifier,
) {
    val song = state.player.song ?: return
    val resumed = uiResumed()
    val showMusicVideo = resumed && state.player.youtubeVideo &&
            state.musicVideoAllowed && Appearance.musicVideos
    val context = LocalContext.current
    // The player's artwork URL wins over the catalogue cover. A blank cover or the literal "NULL"
    // counts as absent.
    val initialCover = state.player.artworkUrl?.takeIf { it.isNotBlank() }
        ?: song.coverUrl.takeIf { !it.isNullOrBlank() && it != "NULL" }
    // Without a catalogue cover the artwork is looked up per song.
    val cover = initialCover
        ?: key(song.key()) {
            // key() restarts the lookup for each song. The value is null until the repository
            // answers.
            produceState<String?>(null) { value = PlayerArtworkRepository.loadCover(context, song) }.value
        }
    // Seeded from the cache so the first frame can already show the cover.
    var cachedCover by remember { mutableStateOf<Bitmap?>(CoverCache.peek(cover, CoverCache.playerCoverSize)) }
    LaunchedEffect(cover) {
        // Peek first so a bitmap already in memory shows at once, then load. Both steps fall back
        // to the previous bitmap, so a miss or a failed load keeps the old cover instead of
        // blanking it.
        cachedCover = CoverCache.peek(cover, CoverCache.playerCoverSize) ?: cachedCover
        cachedCover = CoverCache.load(cover, CoverCache.playerCoverSize) ?: cachedCover
    }
    // The palette is computed on Dispatchers.Default. Until then it holds the coverPalette(null)
    // result.
    val palette by produceState(coverPalette(null), cachedCover) {
        val source = cachedCover
        value = withContext(Dispatchers.Default) { coverPalette(source) }
    }
    // Expressive builds the M3 colour scheme from the cover's seed colour.
    val expressive = Appearance.playerTheme == PlayerTheme.EXPRESSIVE
    val themeColors = if (expressive) {
        // Rebuilt only when the seed colour changes.
        remember(palette.seed) { expressiveScheme(palette.seed) }
    } else MaterialTheme.colorScheme
    val background by animateColorAsState(
        palette.background, tween(420), label = "playerBackground",
    )
    val playerTheme = Appearance.playerTheme
    val branded = playerTheme.branded
    val accent = when {
        expressive -> themeColors.primary
        playerTheme == PlayerTheme.YANDEX -> Color(0xFFFFD65F)
        playerTheme == PlayerTheme.SPOTIFY -> Appearance.accentColor
        playerTheme == PlayerTheme.APPLE -> Color.White
        else -> palette.accent
    }
    // The seed's vivid colour is pulled a third of the way toward the dark base.
    val matteBackground by animateColorAsState(
        lerp(vividBackground(palette.seed), Color(0xFF19171D), 0.33f), tween(420),
        label = "mattePlayerBackground",
    )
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
    var lyricsMode by rememberSaveable { mutableStateOf(startWithLyrics) }
    // Keyed on the theme, so switching themes closes the inline lyrics.
    var inlineLyrics by rememberSaveable(playerTheme) { mutableStateOf(false) }
    // Runs on entry and whenever startWithLyrics changes. onLyricsOpened fires only when it is
    // true.
    LaunchedEffect(startWithLyrics) {
        if (startWithLyrics) {
            lyricsMode = true
            onLyricsOpened()
        }
    }
    var drag by remember { mutableStateOf<Float?>(null) }
    var stageWidthPx by remember { mutableStateOf(1f) }
    var showSettings by remember { mutableStateOf(false) }
    var uiVisible by rememberSaveable { mutableStateOf(true) }
    var uiTick by remember { mutableIntStateOf(0) }
    var stageOrigin by remember { mutableStateOf(Offset.Zero) }
    var titleOrigin by remember { mutableStateOf(Offset.Zero) }
    var containerOrigin by remember { mutableStateOf(Offset.Zero) }
    var titleWidthPx by remember { mutableStateOf(0f) }
    var coverSidePx by remember { mutableStateOf(0f) }
    val prefs = remember { context.getSharedPreferences("lyrics_style", Context.MODE_PRIVATE) }
    // The preferences are read once. Defaults are size 30 and opacity 0.5.
    var size by rememberSaveable { mutableStateOf(prefs.getFloat("size", 30f)) }
    var opacity by rememberSaveable { mutableStateOf(prefs.getFloat("opacity", 0.50f)) }
    val downloaded = state.downloads.firstOrNull { it.key == song.key() }

    val apple = playerTheme == PlayerTheme.APPLE
    // While dragging, the reveal follows the finger (damped outside Apple).
    val revealTarget = drag?.let { it * if (apple) 1f else 0.65f } ?: if (lyricsMode) 1f else 0f
    val coverProgress by animateFloatAsState(
        revealTarget,
        when {
            // Apple with motion off jumps straight to the target. A 40 ms tween keeps up with the
            // finger during a drag.
            apple && !motionEnabled -> snap<Float>()
            drag != null -> tween<Float>(40)
            else -> spring<Float>(dampingRatio = 0.9f, stiffness = 280f)
        },
        label = "coverToLyrics",
    )
    // The spring can overshoot past 0..1, and this value feeds alpha.
    val appleReveal = coverProgress.coerceIn(0f, 1f)
    // Apple: a vertical swipe on the cover opens the lyrics.
    val appleSwipe =
        if (apple && !lyricsMode) {
            // Keyed on motionEnabled because the handler captures it. A change restarts the
            // gesture loop.
            Modifier.pointerInput(motionEnabled) {
                val distance = 180.dp.toPx()
                awaitEachGesture {
                    // requireUnconsumed = false lets the swipe start even if something below
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var dy = 0f
                    verticalDrag(down.id) { change ->
                        change.consume()
                        // dy is negative when the finger moves up. An upward swipe of 90 dp
                        // against a 180 dp distance gives drag 0.5.
                        dy += change.positionChange().y
                        // With motion off the cover does not follow the finger; only the release
                        // threshold applies.
                        if (motionEnabled) drag = (-dy / distance).coerceIn(0f, 1f)
                    }
                    // Releasing after at least half the distance upward (90 dp) opens the lyrics.
                    if (-dy >= distance / 2) lyricsMode = true
                    // Clearing drag hands the reveal back to lyricsMode: it springs to 1 if
                    // opened, else back to 0.
                    drag = null
                }
            }
        } else {
            Modifier
        }
    // The cover rotates only while playing, not dragging, and once the reveal has settled. The
    // 0.999 threshold allows for the spring approaching 1 without reaching it exactly.
    val coverRotation = rememberCoverRotation(
        lyricsMode,
        state.player.isPlaying && drag == null && coverProgress >= 0.999f,
        motionEnabled,
    )
    // The default theme hides the chrome over the lyrics after a pause;
    // every lyrics toggle shows it again.
    val autoHide = lyricsMode && playerTheme == PlayerTheme.DEFAULT
    LaunchedEffect(lyricsMode) { uiVisible = true }
    // A new uiVisible or uiTick value restarts the 3 s countdown. Once hidden, nothing runs until
    // the chrome is shown again.
    LaunchedEffect(autoHide, uiVisible, uiTick) {
        if (autoHide && uiVisible) { delay(3_000); uiVisible = false }
    }
    val chromeAlpha by animateFloatAsState(
        if (autoHide && !uiVisible) 0f else 1f, tween(350), label = "playerChrome",
    )
    // Only the default theme fades the chrome.
    val chrome = if (playerTheme == PlayerTheme.DEFAULT) chromeAlpha else 1f
    val bottomInset = with(LocalDensity.current) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    // Spotify always wants lyrics. Apple fetches them during a drag so the text is ready while it
    // is revealed.
    val lyricsActive = lyricsMode || inlineLyrics || playerTheme == PlayerTheme.SPOTIFY || (apple && drag != null)
    // Keyed on the song as well, so a track change reloads the lyrics while they are active.
    LaunchedEffect(lyricsActive, song.key()) { if (lyricsActive) onLoadLyrics() }
    // Back is intercepted only while lyrics are open. It closes the full lyrics before the inline
    // lyrics.
    BackHandler(lyricsMode || inlineLyrics) { if (lyricsMode) lyricsMode = false else inlineLyrics = false }
    val title = song.songName ?: "Без названия"
    val subtitle = song.singers.orEmpty()
    val count = state.queueCount.let {
        // The position is clamped to at least 1, so the counter never reads "0 of N". With an
        // empty queue the source name is shown instead.
        if (it > 0) "Трек ${state.queuePosition.coerceAtLeast(1)} из $it"
        else song.source.sourceName()
    }
    val liked = song.key() in state.likedKeys

    val seed = palette.seed
    val themeAccent = when (playerTheme) {
        // Yandex keeps its fixed yellow. Every other theme, Expressive included, hands the user's
        // accent to the hooks.
        PlayerTheme.YANDEX -> accent
        else -> Appearance.accentColor
    }
    val openLyrics: () -> Unit = {
        if (playerTheme == PlayerTheme.DEFAULT && showMusicVideo) {
            inlineLyrics = !inlineLyrics
        } else {
            lyricsMode = true
        }
    }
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
    MaterialExpressiveTheme(
        colorScheme = if (expressive) themeColors else MaterialTheme.colorScheme,
        motionScheme = MotionScheme.expressive(),
        shapes = MaterialTheme.shapes,
    ) {
        val position by progressFlow.collectAsState()
        Box(
            foldContent
                .fillMaxSize()
                .background(playerSurface)
                .onGloballyPositioned { containerOrigin = it.positionInRoot() }
                .padding(bottom = bottomInset),
        ) {
            Column(
                Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .onGloballyPositioned {
                            stageWidthPx = it.size.width.toFloat()
                            stageOrigin = it.positionInRoot()
                        }
                        .then(appleSwipe),
                    contentAlignment = Alignment.Center,
                ) {
                    cachedCover?.let { art ->
                        Image(
                            art.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth(0.85f)
                                .aspectRatio(1f)
                                .onSizeChanged { coverSidePx = it.width.toFloat() }
                                .graphicsLayer {
                                    rotationZ = coverRotation.floatValue
                                    // The cover fades out as the lyrics reveal advances.
                                    alpha = 1f - appleReveal
                                }
                                .clip(RoundedCornerShape(coverRadius)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                Column(
                    Modifier
                        .alpha(chrome)
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        title,
                        color = PlayerInk,
                        modifier = Modifier.onGloballyPositioned {
                            titleOrigin = it.positionInRoot()
                            titleWidthPx = it.size.width.toFloat()
                        },
                    )
                    Text(subtitle, color = PlayerMuted)
                    Text(count, color = PlayerMuted)
                    // The Slider's default range is 0..1, so progress is a fraction of the track.
                    Slider(position, onSeek)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onPrevious) { Text("⏮", color = PlayerInk) }
                        TextButton(onClick = onPlayPause) {
                            Text(if (state.player.isPlaying) "⏸" else "▶", color = accent)
                        }
                        TextButton(onClick = onNext) { Text("⏭", color = PlayerInk) }
                        // The text style dialog is reachable only in lyrics mode.
                        if (lyricsMode) {
                            TextButton(onClick = { showSettings = true }) { Text("Aa", color = PlayerInk) }
                        }
                    }
                }
            }
        }
    }

    if (showSettings) {
        AppDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = { TextButton(onClick = { showSettings = false }) { Text("Готово") } },
            title = { Text("Стиль текста") },
        ) {
            Column {
                Text("Размер активной строки · ${size.toInt()}")
                // Every slider movement writes the preference immediately. The size range is
                // 22..40.
                Slider(size, { size = it; prefs.edit { putFloat("size", it) } }, valueRange = 22f..40f)
                // Shown as a percentage, e.g. 0.5 reads "50%".
                Text("Прозрачность соседних строк · ${(opacity * 100).toInt()}%")
                Slider(opacity, { opacity = it; prefs.edit { putFloat("opacity", it) } }, valueRange = 0.15f..0.80f)
            }
        }
    }
}
