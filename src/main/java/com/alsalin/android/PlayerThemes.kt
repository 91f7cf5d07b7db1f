package com.alsalin.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloseFullscreen
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.OpenInFull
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

/** Spotify's near-black player surface. */
val SpotifyBg = Color(0xFF121212)

/**
 * A saturated mid-tone of the cover's seed colour for full-bleed backgrounds: the hue is kept,
 * saturation raised by 30% (capped at 0.85) and brightness set to 0.52, so a grey seed stays grey.
 */
fun vividBackground(seed: Color): Color {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(seed.toArgb(), hsv)
    return Color.hsv(hsv[0], (hsv[1] * 1.3f).coerceAtMost(0.85f), 0.52f)
}

/** White fill of the round glass controls in the player headers, at [alpha]. */
fun playerGlassFill(alpha: Float): Color = Color.White.copy(alpha = alpha)

/**
 * Hosts the track-actions trigger of a player header: [content] gets the modifier that records
 * the trigger as a [MenuAnchor], and the action that opens the actions menu growing out of it.
 */
@Composable
internal fun TrackMenuAnchor(onOpen: () -> Unit, content: @Composable (Modifier, () -> Unit) -> Unit) {
    val anchor = remember { MenuAnchor() }
    content(Modifier.menuAnchor(anchor)) {
        MenuAnchor.opening = anchor
        onOpen()
    }
}

/**
 * A transport key. [direction] -1 is "previous" and 1 is "next", drawn as plain icons; [primary]
 * is the round play/pause key filled with [accent] (or glass with [liquidGlass]), which shows a
 * spinner while [buffering].
 */
@Composable
internal fun TransportButton(
    direction: Int = 0,
    playing: Boolean = false,
    buffering: Boolean = false,
    primary: Boolean = false,
    accent: Color,
    liquidGlass: Boolean = false,
    onClick: () -> Unit,
) {
    if (!primary) {
        IconButton(onClick = onClick, modifier = Modifier.size(56.dp)) {
            Icon(
                if (direction < 0) Icons.Rounded.SkipPrevious else Icons.Rounded.SkipNext,
                if (direction < 0) "Предыдущий" else "Следующий",
                Modifier.size(36.dp),
                tint = PlayerInk,
            )
        }
        return
    }
    // Content on the accent follows its lightness, as PlayerHooks.onAccent does; glass keeps the ink.
    val content = when {
        liquidGlass -> PlayerInk
        accent.luminance() > 0.5f -> Color.Black
        else -> Color.White
    }
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(72.dp)
            .then(if (liquidGlass) Modifier.glassControl(CircleShape, accent) else Modifier)
            .semantics { contentDescription = if (playing) "Пауза" else "Воспроизвести" },
        shape = CircleShape,
        color = if (liquidGlass) Color.Transparent else accent,
        contentColor = content,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (buffering) {
                CircularProgressIndicator(Modifier.size(32.dp), color = content, strokeWidth = 2.dp)
            } else {
                Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, Modifier.size(40.dp))
            }
        }
    }
}

/**
 * Header row of the branded themes. Apple has two: the player's own ([revealed] false, a grab
 * handle) and the lyrics one, with the small cover and the title and an arrow back to the cover.
 */
@Composable
internal fun ThemedHeader(theme: PlayerTheme, hooks: PlayerHooks, revealed: Boolean = false) {
    val icons = ComposableSingletonsPlayerThemes
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            theme == PlayerTheme.APPLE && revealed -> {
                hooks.cover?.let {
                    Image(
                        it.asImageBitmap(), null,
                        Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(hooks.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(hooks.artist, color = PlayerMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                IconButton(onClick = hooks.onToggleLyrics, content = icons.backToPlayerIcon)
                TrackMenuAnchor(hooks.onOpenActions, icons.appleLyricsTrackActionsButton)
            }
            theme == PlayerTheme.APPLE -> {
                Spacer(Modifier.size(48.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(36.dp, 5.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.45f)))
                }
                TrackMenuAnchor(hooks.onOpenActions, icons.appleTrackActionsButton)
            }
            theme == PlayerTheme.SPOTIFY -> {
                IconButton(onClick = hooks.onClose, content = icons.spotifyCollapseIcon)
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Сейчас звучит", color = PlayerMuted, style = MaterialTheme.typography.labelSmall)
                    Text(hooks.subtitle, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                }
                IconButton(onClick = hooks.onOpenQueue, content = icons.queueIcon)
                TrackMenuAnchor(hooks.onOpenActions, icons.spotifyTrackActionsButton)
            }
            else -> {
                IconButton(onClick = hooks.onClose, content = icons.collapseIcon)
                Text(
                    hooks.subtitle, Modifier.weight(1f),
                    color = PlayerMuted, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge,
                )
                TrackMenuAnchor(hooks.onOpenActions, icons.trackActionsButton)
            }
        }
    }
}

/**
 * Body of the Yandex and Spotify players: title and artist with like (and, on Yandex, "less
 * often"), the seek bar, the transport row and the track actions.
 */
@Composable
internal fun ThemedBody(theme: PlayerTheme, hooks: PlayerHooks) {
    val yandex = theme == PlayerTheme.YANDEX
    val state = hooks.state
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        TitleRow(hooks, yandex)
        PlayerSeek(state, hooks.progressFlow, hooks.onSeek, hooks.accent)
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToggleKey(Icons.Rounded.Shuffle, "Перемешать", state.shuffle, hooks.accent, hooks.onShuffle)
            TransportButton(direction = -1, accent = hooks.accent, onClick = hooks.onPrevious)
            TransportButton(
                playing = hooks.playing,
                buffering = state.player.isBuffering,
                primary = true,
                accent = hooks.accent,
                onClick = hooks.onPlayPause,
            )
            TransportButton(direction = 1, accent = hooks.accent, onClick = hooks.onNext)
            ToggleKey(
                if (state.repeatOne) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                "Повтор трека", state.repeatOne, hooks.accent, hooks.onRepeat,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = hooks.onSpeed) { Text(hooks.speedLabel, color = PlayerInk) }
            ToggleKey(Icons.Rounded.FormatQuote, "Текст песни", hooks.lyricsMode || hooks.inlineLyrics, hooks.accent, hooks.onToggleLyrics)
            ToggleKey(Icons.Rounded.Download, "Скачать", false, hooks.accent, hooks.onDownload)
            ToggleKey(Icons.Rounded.PlaylistAdd, "В плейлист", false, hooks.accent, hooks.onAddToPlaylist)
            // Spotify has the queue in its header.
            if (yandex) ToggleKey(Icons.Rounded.QueueMusic, "Очередь", false, hooks.accent, hooks.onOpenQueue)
        }
    }
}

/**
 * Body of the Apple player. On the cover ([revealed] false) it starts with the title row; with
 * the lyrics open the title sits in the header, so only the seek bar and the keys remain.
 */
@Composable
internal fun AppleBody(hooks: PlayerHooks, revealed: Boolean) {
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        if (!revealed) TitleRow(hooks, false)
        PlayerSeek(hooks.state, hooks.progressFlow, hooks.onSeek, Color.White)
        Row(
            Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TransportButton(direction = -1, accent = hooks.accent, onClick = hooks.onPrevious)
            // Apple's play key is a bare glyph without a disc.
            IconButton(onClick = hooks.onPlayPause, modifier = Modifier.size(72.dp)) {
                Icon(
                    if (hooks.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (hooks.playing) "Пауза" else "Воспроизвести",
                    Modifier.size(56.dp),
                    tint = PlayerInk,
                )
            }
            TransportButton(direction = 1, accent = hooks.accent, onClick = hooks.onNext)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            ToggleKey(Icons.Rounded.FormatQuote, "Текст песни", revealed, hooks.accent, hooks.onToggleLyrics)
            ToggleKey(Icons.Rounded.QueueMusic, "Очередь", false, hooks.accent, hooks.onOpenQueue)
        }
    }
}

/** Title and artist (a tap opens the artist) with like, and "less often" when [dislike] is set. */
@Composable
private fun TitleRow(hooks: PlayerHooks, dislike: Boolean) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                hooks.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                hooks.artist, Modifier.clickable(onClick = hooks.onArtist),
                color = PlayerMuted, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        if (dislike) ToggleKey(Icons.Rounded.ThumbDown, "Реже", false, hooks.accent, hooks.onDislike)
        ToggleKey(
            if (hooks.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            "Нравится", hooks.liked, hooks.accent, hooks.onLike,
        )
    }
}

/** An icon key that shows [on] in [accent] and otherwise in the muted ink. */
@Composable
private fun ToggleKey(icon: ImageVector, description: String, on: Boolean, accent: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, description, tint = if (on) accent else PlayerMuted) }
}

/**
 * Apple's backdrop: black, with the blurred cover ([content]) over it when there is a cover; the
 * cover zooms in by up to 10% as the lyrics open ([progress] 0..1).
 */
@Composable
internal fun AppleBackdrop(bitmap: Bitmap?, progress: Float, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (bitmap != null) {
            Box(
                Modifier.fillMaxSize().graphicsLayer {
                    val k = 1f + 0.1f * progress.coerceIn(0f, 1f)
                    scaleX = k
                    scaleY = k
                },
            ) { content() }
        }
    }
}

/** Spotify's backdrop: the vivid cover colour at the top fading into [SpotifyBg]. */
@Composable
internal fun SpotifyBackdrop(seed: Color) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to vividBackground(seed), 0.75f to SpotifyBg)))
}

/**
 * The synced line being sung, for the strip under the Spotify cover. Nothing shows without synced
 * lyrics or before the first line.
 */
@Composable
internal fun SpotifyLyricLine(state: MusicUiState, progressFlow: StateFlow<Float>, modifier: Modifier) {
    val lines = state.lyrics?.lines.orEmpty()
    val clock = rememberLyricsClock(state, progressFlow, false)
    val index by remember(lines, clock) { derivedStateOf { lyricsCarouselIndex(clock, lines) } }
    val line = lines.getOrNull(index) ?: return
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(
            line.text, color = PlayerInk, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * The Yandex key that switches the lyrics between the cover square and the full stage: [expanded]
 * shows the "collapse" glyph.
 */
@Composable
internal fun YandexLyricsSizeButton(expanded: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    IconButton(onClick = onClick, modifier = modifier.size(36.dp).glassControl(CircleShape, vinyl)) {
        Icon(
            if (expanded) Icons.Rounded.CloseFullscreen else Icons.Rounded.OpenInFull,
            if (expanded) "Свернуть текст" else "Развернуть текст",
            Modifier.size(18.dp),
            tint = PlayerInk,
        )
    }
}
