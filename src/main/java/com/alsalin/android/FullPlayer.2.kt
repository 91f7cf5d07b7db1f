package com.alsalin.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * This is the content color for everything inside the Surface, whichever background color is
 * showing.
 */
private val PlayerInk = Color(0xFFF4F4F2)

/**
 * These helpers take the state holder, not its value, so each read happens where the helper is
 * called, and Compose tracks it in that scope.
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
/**
 * MutableIntState is read through intValue, which keeps the counter as a primitive Int.
 */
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
    when {
        // Lyrics mode is checked before the video flag, so on Yandex an open lyrics mode is always
        // closed by this toggle. The inline lyrics flag is never cleared when lyrics mode flips,
        // so it is still set on return.
        theme != PlayerTheme.YANDEX || readLyricsMode(lyricsModeDelegate) || showMusicVideo ->
            writeLyricsMode(lyricsModeDelegate, !readLyricsMode(lyricsModeDelegate))
        else -> writeInlineLyrics(inlineLyricsDelegate, !readInlineLyrics(inlineLyricsDelegate))
    }
}

/**
 * This picks the surface color and lyrics style, and passes every other argument through to
 * fullPlayerBody unchanged.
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
    progressFlow: StateFlow<Long>,
    motionEnabled: Boolean,
    onSeek: (Long) -> Unit,
    playerAccent: Color,
    context: Context,
    coverRadius: Float,
    coverRotation: FloatState,
    autoHide: Boolean,
    uiVisibleDelegate: MutableState<Boolean>,
    coverSidePxDelegate: MutableState<Float>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (String) -> Unit,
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
    // Only Spotify and Yandex get a styled lyrics layout; every other theme keeps the default
    // style even while lyrics mode is on.
    val styledLyrics = readLyricsMode(lyricsModeDelegate) &&
        (theme == PlayerTheme.SPOTIFY || theme == PlayerTheme.YANDEX)

    // Spotify tints the whole player surface with cover colors on lyrics.
    val vividDelegate = animateColorAsState(
        targetValue = vividBackground(readPalette(paletteDelegate).seed),
        animationSpec = tween(420),
        label = "vividLyrics",
    )
    // The DEFAULT case must come first, because the fallback below assumes styledLyrics is set.
    // Then the theme can only be Spotify or Yandex, so the else branch means Yandex.
    val lyricsStyle = when {
        !styledLyrics -> LyricsStyle.DEFAULT
        theme == PlayerTheme.SPOTIFY -> LyricsStyle.SPOTIFY
        else -> LyricsStyle.YANDEX
    }

    // Yandex lyrics mode keeps surfaceColor, and only Spotify switches to the vivid color. The
    // vivid color animates over 420 ms whenever the palette seed changes, even outside lyrics
    // mode.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = if (readLyricsMode(lyricsModeDelegate) && theme == PlayerTheme.SPOTIFY) readVivid(vividDelegate) else surfaceColor,
        contentColor = PlayerInk,
    ) {
        // Most holders are passed down unread, so their reads and the recompositions they cause
        // happen inside fullPlayerBody. The vivid holder is passed too, though the surface color
        // above already reads it.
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
