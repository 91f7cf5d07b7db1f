package com.alsalin.android

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.flow.StateFlow

/** Ink colour for the plain lyrics text drawn on the inline Yandex cover. */
private val PlayerInk = Color(0xFFF4F4F2)

/**
 * This lays out the shared cover, video and lyrics zone of the full player. Which layers appear
 * depends on showMusicVideo, theme, lyrics style and lyrics progress.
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
    onVideoQuality: (Int) -> Unit,
    size: MutableState<Float>,
    opacity: MutableState<Float>,
    coverSidePx: MutableState<Float>,
    uiVisible: MutableState<Boolean>,
    inlineLyrics: MutableState<Boolean>,
    palette: State<PlayerPalette>,
    cover: String?,
    uiTick: MutableIntState,
) {
    // Cover / video / lyrics share one zone: the cover is a square on the
    // short edge, the video is 16:9 and the lyrics lie on top of both.
    val widthPx = with(LocalDensity.current) { maxWidth.toPx() }
    val shortEdge = minOf(maxWidth, maxHeight)
    // Cover square side, tracked in px.
    val coverSide = shortEdge
    // This is written during every composition so other code reading coverSidePx always sees the
    // current square side in px.
    coverSidePx.value = with(LocalDensity.current) { coverSide.toPx() }
    // With lyrics shown over a video the video zone is limited to 36% of the height.
    val videoWithLyrics = showMusicVideo && (lyricsMode.value || progress.value > 0.01f)
    // Video zone height: limited while lyrics are shown, otherwise the whole area.
    val videoH = if (videoWithLyrics) {
        // The video keeps 16:9 inside the limit. On a 400×800dp area with lyrics, 225dp
        // (width-bound) beats 288dp (36% of height), so the height is 225dp.
        minOf(maxWidth * (9f / 16f), maxHeight * 0.36f)
    } else {
        minOf(maxWidth * (9f / 16f), maxHeight)
    }
    // A zero-height zone, e.g. under empty constraints, composes no video box at all.
    if (showMusicVideo && videoH > 0.dp) {
        val videoMod = Modifier
            .align(if (videoWithLyrics) Alignment.TopCenter else Alignment.Center)
            .width(videoH * (16f / 9f))
            .height(videoH)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black)
        // The trailing content passed here holds the cover with a note icon fallback.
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
        // The lyrics are not composed at all while the panel is nearly closed (progress ≤ 0.01).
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
                            // With a video the lyrics start 12dp below the video zone. Otherwise
                            // the top gap depends on the theme and lyrics style.
                            videoH + 12.dp
                        } else if (theme == PlayerTheme.APPLE || lyricsStyle == LyricsStyle.SPOTIFY) {
                            8.dp
                        } else if (lyricsStyle == LyricsStyle.YANDEX) {
                            52.dp
                        } else if (theme == PlayerTheme.DEFAULT) {
                            // Дефолт: отступ побольше.
                            68.dp
                        } else {
                            // For other themes the gap follows the cover size, e.g. 360dp short
                            // edge → 110dp.
                            shortEdge / 4 + 20.dp
                        },
                )
                .fadeEdges(30.dp, 56.dp)
                .graphicsLayer {
                    if (apple) {
                        val t = progress.value
                        // Without motion the lyrics fade is skipped: alpha snaps from 0 to 1 once
                        // progress passes 0.45. With motion it ramps over a 0.45 window, e.g.
                        // appleReveal 0.9 and t 0.45 give 1, and t 0.9 gives 0.
                        alpha = if (!motionEnabled) {
                            if (t > 0.45f) 1f else 0f
                        } else {
                            ((appleReveal - t) / 0.45f).coerceIn(0f, 1f)
                        }
                        // The 0..1 fraction is the lyrics' progress past appleReveal, clamped.
                        // Before appleReveal it stays 0.
                        translationX = ((t - appleReveal) / (1f - appleReveal)).coerceIn(0f, 1f)
                        // Scaling by density keeps the camera distance, and so the perspective,
                        // the same across screen densities.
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
        YandexLyricsSizeButton(
            true,
            hooks.onToggleLyrics,
            Modifier.align(Alignment.TopEnd),
        )
    }
    // Дефолтная тема: круглая кнопка «Поделиться» в правом верхнем углу,
    // проявляется вместе с раскрытием лирики.
    if (!showMusicVideo && theme == PlayerTheme.DEFAULT && progress.value > 0.02f) {
        // This is composed only past 0.02 progress, and its alpha follows progress so it fades in
        // with the lyrics.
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
                    // This shares plain text in the form "artist — title" through the system
                    // chooser.
                    val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            android.content.Intent.EXTRA_TEXT,
                            "${song.artist} — ${song.title}",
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
        // The inline lyrics are scaled to 85% of their normal size. The 44dp top padding leaves
        // room for the size button in the corner.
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
                    // progress p runs 0..1 as the lyrics open. The cover transform is derived from
                    // it inside graphicsLayer, so it updates without recomposition.
                    val p = progress.value
                    if (motionEnabled) {
                        rotationZ = coverRotation.floatValue
                    }
                    if (theme == PlayerTheme.YANDEX) {
                        // The Yandex cover slides left by the full box width, so at p = 1 it sits
                        // completely off-screen.
                        translationX = -widthPx * p
                    } else {
                        // At p = 1 the cover is half size and lifted by a quarter of the short
                        // edge, e.g. 90dp on a 360dp edge.
                        val scale = 1f - 0.5f * p
                        scaleX = scale
                        scaleY = scale
                        translationY = -shortEdge.toPx() * 0.25f * p
                    }
                }
                .semantics {
                    contentDescription = "Обложка трека"
                    // Returning true reports the accessibility click as handled. The label follows
                    // lyricsMode, so it names the action that will happen.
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
