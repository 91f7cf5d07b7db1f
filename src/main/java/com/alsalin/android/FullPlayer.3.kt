package com.alsalin.android

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Dp
import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.flow.StateFlow
import kotlin.ranges.coerceIn

@Composable
private fun fullPlayerContent(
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
    navBottom: Dp,
    chromeK: Float,
    showMusicVideo: Boolean,
    apple: Boolean,
    appleReveal: Float,
    branded: Boolean,
    hooks: PlayerHooks,
    onClose: () -> Unit,
    song: SongInfo?,
    onOpenQueue: () -> Unit,
    onOpenActions: () -> Unit,
    stageWidthPx: MutableState<Int>,
    stageOrigin: MutableState<Offset>,
    drag: MutableState<Float>,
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
    coverSidePx: MutableState<Int>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (String) -> Unit,
    cover: String,
    size: MutableState<Float>,
    opacity: MutableState<Float>,
    inlineLyrics: MutableState<Boolean>,
    chrome: State<Float>,
    expressive: Boolean,
    onDislike: () -> Unit,
    onLike: () -> Unit,
    titleOrigin: MutableState<Offset>,
    titleWidthPx: MutableState<Int>,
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
                // Counts every pointer event into uiTick, which foregroundLayer also receives.
                awaitPointerEventScope {
                    // Ends only when the pointerInput coroutine is cancelled. The Unit key means
                    // recomposition never restarts it.
                    while (true) {
                        // The Initial pass sees each event before the children do and consumes
                        // nothing, so buttons and gestures below still work. Every event counts,
                        // not just taps: down, each move and up each add one.
                        awaitPointerEvent(PointerEventPass.Initial)
                        uiTick.intValue += 1
                    }
                }
            },
    ) {
        // В режиме лирики у Spotify фон красится вивид-цветом, иначе — цветом поверхности.
        val backdropColor = if (lyricsMode.value && theme == PlayerTheme.SPOTIFY) vivid.value else surfaceColor
        GlassScene(
            Modifier.fillMaxSize(),
            {
                // The solid colour is drawn first, so every theme's backdrop layers over it and
                // YANDEX shows only this colour.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(backdropColor),
                )
                when (theme) {
                    // У Яндекс.Музыки поверх сплошного цвета ничего не рисуется.
                    PlayerTheme.YANDEX -> Unit
                    PlayerTheme.APPLE -> AppleBackdrop(bitmap.value, progress.value) {
                        // Fraction falls as progress grows: 0 gives 1, 0.5 gives 0.775, 1 gives
                        // 0.55. The clamp keeps it within 0.55..1 when progress goes past the
                        // ends.
                        PlayerBackdrop(bitmap.value, palette.value, 1f - progress.value.coerceIn(0f, 1f) * 0.45f)
                    }
                    // In lyrics mode nothing is drawn here, so the vivid backdrop colour stays
                    // visible.
                    PlayerTheme.SPOTIFY -> if (!lyricsMode.value) SpotifyBackdrop(palette.value.seed)
                    else -> PlayerBackdrop(bitmap.value, palette.value)
                }
            },
            theme != PlayerTheme.YANDEX,
        ) {
            // containerOrigin, refreshed on each layout pass above, is passed down so the
            // foreground works in the same root coordinates.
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
