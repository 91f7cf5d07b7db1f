package com.alsalin.android

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Notes
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipSpec
import kotlin.math.max
import kotlinx.coroutines.flow.StateFlow

private val PlayerInk = Color(0xFFF4F4F2)
private val PlayerMuted = Color(0xFFB9BDC4)

// Main content of the full-screen player: the canvas video, the header, the
// cover/lyrics stage, the transport controls and the collapsing title.
@Composable
private fun BoxScope.fullPlayerContent(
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
    coverRadius: Float,
    coverRotation: FloatState,
    autoHide: Boolean,
    uiVisible: MutableState<Boolean>,
    coverSidePx: MutableState<Float>,
    onPlayPause: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onVideoQuality: (ClipSpec.Video) -> Unit,
    cover: String,
    size: MutableState<IntSize>,
    opacity: MutableState<Float>,
    palette: State<Any?>,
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
            // The background video is composed only while the screen is resumed and audio is
            // playing, and only when neither styled lyrics nor lightweight appearance is on.
            // Pausing therefore removes the player rather than freezing it.
            if (resumed && state.player.isPlaying && !styledLyrics && !Appearance.lightweight) {
                // A failed or missing canvas maps to a null target, so the video fades out over
                // 450 ms instead of vanishing. The flag resets whenever canvas?.url changes, which
                // gives each new clip a fresh attempt.
                Crossfade(
                    targetState = if (canvas != null && !canvasFailed) canvas else null,
                    animationSpec = tween(450),
                    label = "canvas",
                ) { active ->
                    if (active != null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // The error callback compares against the current canvas URL. During the
                        // crossfade a clip that is fading out can still report a failure, and
                        // without this check that stale failure would mark the new clip as failed
                        // and hide it.
                        ClipVideo(active, { if (active.url == canvas?.url) canvasFailed = true }, Modifier.fillMaxSize())
                        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(alpha = .35f), .5f to Color.Black.copy(alpha = .45f), 1f to Color.Black.copy(alpha = .82f))))
                        Text(active.source.label, Modifier.align(Alignment.BottomEnd).padding(18.dp).background(Color.Black.copy(alpha = .35f), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp), Color.White.copy(alpha = .72f), style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // The bottom navigation inset is scaled by chromeK, so when the chrome is fully folded
            // the content reaches the bottom edge.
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
                        // The header folds by 1 - appleReveal and is skipped entirely once fully
                        // revealed. The two Apple headers therefore overlap only while 0 <
                        // appleReveal < 1.
                        Box(Modifier.chromeFold(1f - appleReveal), contentAlignment = Alignment.TopStart) {
                            ThemedHeader(theme, hooks, false)
                        }
                    }
                    if (appleReveal > 0f) {
                        // The revealed header drops in from 16dp above. At appleReveal = 0.5 it
                        // sits 8dp high and half folded.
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
                    // In the DEFAULT theme the header folds as the sheet collapses. With chromeK =
                    // 1 and progress = 0.4 it shows at 0.6. Other themes rely only on their own
                    // fold.
                    if (branded) ThemedHeader(theme, hooks) else Row(
                        Modifier.chromeFold(if (theme == PlayerTheme.DEFAULT) chromeK * (1f - progress.value.coerceIn(0f, 1f)) else 1f).fillMaxWidth().height(56.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconButton(onClick = onClose, modifier = Modifier.glassControl(CircleShape, Vinyl)) {
                            Icon(Icons.Rounded.KeyboardArrowDown, null)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "Сейчас звучит",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A queue position of 0 is shown as 1, so with 5 queued tracks the
                            // header reads "Трек 1 из 5" rather than "Трек 0 из 5". With an empty
                            // queue the source name is shown instead.
                            Text(
                                if (state.queueCount > 0) "Трек ${state.queuePosition.coerceAtLeast(1)} из ${state.queueCount}" else song.source.sourceName(),
                                color = PlayerMuted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        Row(Modifier.glassControl(CircleShape, Vinyl), verticalAlignment = Alignment.CenterVertically) {
                            IconButton(onClick = onOpenQueue) {
                                Icon(Icons.Rounded.QueueMusic, null)
                            }
                            TrackMenuAnchor(onOpenActions) {
                                Icon(Icons.Rounded.MoreVert, null)
                            }
                        }
                    }
                }
                // In the DEFAULT theme the top gap grows from 16dp to 26dp as progress goes from 0
                // to 1. Other themes keep 16dp.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 16.dp + 10.dp * (if (theme == PlayerTheme.DEFAULT) progress.value.coerceIn(0f, 1f) else 0f), bottom = 8.dp),
                ) {
                    // Swipe progress runs from 0 (cover) to 1 (lyrics). It starts from the current
                    // mode, and a leftward drag (negative delta) raises it. Example: on a 1000px
                    // stage, dividing by 650px means a 325px left swipe from the cover moves the
                    // value from 0 to 0.5. When the drag stops, the mode flips only if the value
                    // ends above 0.5. drag is then cleared back to null, which every reader treats
                    // as "no gesture in progress". stageWidthPx is clamped to at least 1 in
                    // onSizeChanged so this division never hits zero. The gesture is disabled for
                    // the YANDEX theme.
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
                        boxLyricsContent(
                            showMusicVideo, state, progressFlow, theme, lyricsStyle, progress, apple, motionEnabled,
                            appleReveal, onSeek, playerAccent, hooks, song, context, coverRadius, styledLyrics,
                            coverRotation, lyricsMode, autoHide, uiVisible, coverSidePx, onPlayPause, onPrevious,
                            onNext, onVideoQuality, cover, size, opacity, palette, inlineLyrics, uiTick,
                        )
                    }
                    // This strip is taller for Spotify to fit a lyric line, and it folds away with
                    // the chrome.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(if (theme == PlayerTheme.SPOTIFY) 64.dp else 28.dp)
                            .chromeFold(chromeK),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Spotify uses this slot for a single synced lyric line while the cover is
                        // shown. For other themes the swipe hint appears only at rest on the
                        // cover. It is skipped for APPLE and for YANDEX, where the swipe itself is
                        // disabled.
                        if (theme == PlayerTheme.SPOTIFY) {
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
                    // The unrevealed body slides up by up to 56dp as the reveal completes, while
                    // the revealed body below rises into place from 36dp lower.
                    if (appleReveal < 1f) {
                        Column(
                            Modifier
                                .chromeFold(1f - appleReveal)
                                .graphicsLayer { translationY = -56.dp.toPx() * appleReveal },
                        ) {
                            AppleBody(hooks, false)
                        }
                    }
                    if (appleReveal > 0f) {
                        Column(
                            Modifier
                                .chromeFold(appleReveal)
                                .graphicsLayer { translationY = 36.dp.toPx() * (1f - appleReveal) },
                        ) {
                            AppleBody(hooks, true)
                        }
                    }
                } else if (branded) {
                    ThemedBody(theme, hooks)
                } else {
                    // In the DEFAULT theme the title, seek bar and controls fold with the chrome
                    // state. Other themes keep them fully shown.
                    Column(Modifier.chromeFold(if (theme == PlayerTheme.DEFAULT) chrome.value else 1f)) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Position and width are recorded on every layout pass so the floating
                            // overlay can start from exactly this spot. The column is hidden with
                            // alpha 0 rather than removed, which keeps its space in the layout and
                            // keeps these measurements coming.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .onGloballyPositioned {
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
                            // The dislike button is left out in expressive mode.
                            if (!expressive) IconButton(onClick = onDislike) {
                                Icon(Icons.Rounded.ThumbDown, null)
                            }
                            IconButton(onClick = onLike) {
                                Icon(
                                    if (key(song) in state.likedKeys) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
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
                            // Expressive mode keeps the stock toggle colours. Otherwise the
                            // checked state uses the accent over a 15% accent fill.
                            val colors = if (expressive) {
                                IconButtonDefaults.iconToggleButtonColors()
                            } else {
                                IconButtonDefaults.iconToggleButtonColors(
                                    checkedContainerColor = playerAccent.copy(alpha = 0.15f),
                                    checkedContentColor = playerAccent,
                                )
                            }
                            // The tint is set from state as well, so the unchecked icon uses the
                            // muted colour instead of the toggle's default content colour.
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
                                // direction -1 is the previous-track button and 1 is the
                                // next-track button.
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
                                // The trailing ".0" is dropped so whole speeds read cleanly: 1.0
                                // shows "1×", 1.25 shows "1.25×".
                                Text(state.playbackSpeed.toString().removeSuffix(".0") + "×")
                            }
                            // The outlined pill behind the secondary actions is drawn only outside
                            // expressive mode.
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
                                // The toggle writes the same lyricsMode that the swipe settles
                                // into, so tapping and swiping stay in agreement.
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
                                // Tune only raises the settings flag. The sheet itself is shown
                                // elsewhere from that state.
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
                // This overlay is composed only after both the in-layout title and the cover have
                // been measured wider than 1px. Otherwise titleLayout would position it from zero
                // sizes and origins.
                val p = progress.value.coerceIn(0f, 1f)
                val endScale = 0.85f
                Column(
                    Modifier
                        .layout { measurable, constraints ->
                            titleLayout(endScale, p, stageWidthPx, titleWidthPx, titleOrigin, containerOrigin, stageOrigin, this, measurable, constraints)
                        }
                        .graphicsLayer {
                            // The scale runs linearly from 1 at p = 0 to endScale at p = 1. For
                            // example, p = 0.5 gives 0.925.
                            val k = (endScale - 1f) * p + 1f
                            scaleX = k
                            scaleY = k
                            // Scaling around the top-left corner keeps the title's start edge
                            // where titleLayout placed it. A centred origin would shift it
                            // sideways as it shrinks.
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
                // The grab handle is shown when either the chrome is folded or the sheet is
                // collapsing. Example: chromeK = 0.3 and progress = 0.2 give alpha 0.7.
                val handleAlpha = max(1f - chromeK, progress.value).coerceIn(0f, 1f)
                // Near-invisible handles are not composed at all.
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
