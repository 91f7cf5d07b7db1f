/*
 * Shows a full-screen dialog that plays clips for a song, driven entirely by a ClipUiState and a
 * set of callbacks. The screen does not hold a clip list itself: vertical drags and the "next"
 * button only call onNext or onPrevious, and the caller supplies the new state. The 9:16 stage
 * shows, in priority order, a loading spinner, an empty message, a muted looping video, or a
 * slowly zooming cover. ClipVideo keeps one ExoPlayer per clip URL and attaches a listener that
 * shares a fallback flag with it. A launched effect rebuilds the media source whenever the URL or
 * that flag changes.
 */
package com.alsalin.android

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ClipsScreen(
    state: ClipUiState,
    onClose: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onRetry: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // The stage is as wide as the screen allows after 12dp side margins, but never
                // taller than the height left after 220dp of chrome. For example, at 400×860dp,
                // 376dp against (860−220)×9/16 = 360dp gives a 360×640dp stage.
                val stageWidth = minOf(maxWidth - 24.dp, (maxHeight - 220.dp) * 9f / 16f)

                // Keying on the song's key restarts the gesture detector when the song changes,
                // which also resets the accumulated drag.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(state.song?.key()) {
                            // Vertical swipes switch between clips.
                            var dragged = 0f
                            // Only the sign of the total drag matters: a net upward drag
                            // (negative) goes to the next clip and a net downward one to the
                            // previous. A drag that returns exactly to zero triggers neither.
                            detectVerticalDragGestures(
                                onDragStart = { dragged = 0f },
                                onDragEnd = {
                                    if (dragged < 0f) onNext() else if (dragged > 0f) onPrevious()
                                },
                            ) { _, dragAmount -> dragged += dragAmount }
                        },
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .statusBarsPadding()
                            .navigationBarsPadding()
                            .padding(horizontal = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().height(68.dp).padding(horizontal = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            SectionBackButton(onClose)
                            Column(
                                modifier = Modifier.weight(1f).padding(start = 4.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                SectionTitle("Клипы")
                                // Joins the provider and a position counter with a dot. For
                                // example, index 0 of 5 clips reads "1 из 5", and a negative index
                                // is shown as 1. When both parts are missing, it falls back to a
                                // fixed label.
                                Text(
                                    text = listOfNotNull(
                                        state.resolution?.clip?.provider,
                                        state.clips.takeIf { it.isNotEmpty() }?.let { "${(state.index + 1).coerceAtLeast(1)} из ${it.size}" },
                                    ).joinToString(" · ").ifBlank { "вертикальные клипы" },
                                    color = Color(0xFF9A9EA7),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            IconButton(onClick = onRetry) { Text("↻") }
                        }

                        Box(
                            modifier = Modifier
                                .width(stageWidth)
                                .aspectRatio(9f / 16f)
                                .clip(RoundedCornerShape(18.dp))
                                .background(Color(0xFF0B0C0E)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Loading is checked first, so a resolution still present from the
                            // previous clip is hidden while a new one is being looked up.
                            when {
                                state.isLoading -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator(color = Appearance.silver, strokeWidth = 2.dp)
                                    Text("Ищем клип…", modifier = Modifier.padding(top = 12.dp), color = Color(0xFF9A9EA7), style = MaterialTheme.typography.bodySmall)
                                }
                                // A reported error replaces the default "not found" text.
                                state.resolution == null -> ClipEmpty(state.error ?: "Клип не найден")
                                else -> when (val clip = state.resolution.clip) {
                                    is ClipSpec.Video -> ClipVideo(clip = clip, onError = onNext, modifier = Modifier.fillMaxSize())
                                    is ClipSpec.Motion -> MotionClip(coverUrl = clip.coverUrl, song = state.song)
                                }
                            }
                            // The error is overlaid at the bottom of the stage on top of whatever
                            // the stage shows, but never during loading.
                            if (state.error != null && !state.isLoading) {
                                Surface(
                                    modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    color = Color.Black.copy(alpha = 0.72f),
                                ) { Text(state.error, modifier = Modifier.padding(12.dp), color = Color(0xFFE8E8E6), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall) }
                            }
                        }

                        Column(modifier = Modifier.fillMaxWidth().padding(top = 18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // A missing song shows a placeholder title, and a missing singers
                            // value shows an empty line, so the layout height stays the same.
                            Text(state.song?.songName ?: "Без названия", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(state.song?.singers.orEmpty(), color = Color(0xFF9A9EA7), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Calls the same callback as an upward swipe.
                            FilledTonalButton(onClick = onNext) { Text("Следующий") }
                        }
                        Text(
                            text = "Смахните вверх или вниз",
                            modifier = Modifier.padding(top = 10.dp),
                            color = Color(0xFF6F737B),
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ClipEmpty(message: String) {
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Rounded.MusicNote, contentDescription = null, modifier = Modifier.size(40.dp), tint = Color(0xFF6F737B))
        Text(message, modifier = Modifier.padding(top = 10.dp), color = Color(0xFF9A9EA7), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

@Composable
private fun MotionClip(coverUrl: String?, song: SongInfo?) {
    // When motion is disabled, no transition is created and the cover stays at scale 1.
    val infinite = if (motionEnabled()) {
        // Zooms linearly from 1× to 1.12× over 14 seconds and then back, so one full in-and-out
        // cycle takes 28 seconds.
        rememberInfiniteTransition(label = "clipMotion").animateFloat(
            initialValue = 1f,
            targetValue = 1.12f,
            animationSpec = infiniteRepeatable(tween(14000, easing = LinearEasing), RepeatMode.Reverse),
            label = "clipZoom",
        )
    } else null
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CoverImage(
            coverUrl,
            Modifier.fillMaxSize().graphicsLayer {
                // The animated value is read inside the graphicsLayer block, so each frame updates
                // only the layer's scale instead of recomposing the cover.
                scaleX = infinite?.value ?: 1f
                // Copies the X scale so the zoom stays uniform.
                scaleY = scaleX
            },
            1200,
        ) {
            // This content is a dark gradient holding the song's first letter. For example, "
            // abba" gives "A", and a missing song gives "?".
            Box(
                modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1B1D21), Color(0xFF08090B)))),
                contentAlignment = Alignment.Center,
            ) { Text((song?.songName ?: "?").trim().take(1).uppercase(), color = Color(0xFF2E3138), fontSize = 72.sp, fontWeight = FontWeight.Black, style = MaterialTheme.typography.displayLarge) }
        }
        // Darkens the lower part of the stage beneath the caption.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)))))
        Text("Обложка · живой фон", modifier = Modifier.align(Alignment.BottomCenter).padding(14.dp), color = Color(0xFFB9BDC4), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun ClipVideo(clip: ClipSpec.Video, onError: () -> Unit, modifier: Modifier) {
    // When this check fails, the composable returns before any player is built or remembered.
    if (!uiResumed()) return
    val context = LocalContext.current
    // One player per clip URL: ClipVideoDisposable releases it when the clip changes or leaves.
    val player = remember(clip.url) {
        // The player loops a single item and is silent twice over: its volume is zero and its
        // audio tracks are disabled.
        ExoPlayer.Builder(context).build().apply {
            repeatMode = Player.REPEAT_MODE_ONE
            volume = 0f
            trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            // The false flag means the player does not manage audio focus, so a muted clip does
            // not interrupt other audio.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                false,
            )
        }
    }
    // The listener is created once per player, so it reads onError through this state to always
    // call the newest callback.
    val currentOnError = rememberUpdatedState(onError)
    // Keyed by URL, so every new clip starts on its main URL with the flag cleared.
    val usingFallback = remember(clip.url) { mutableStateOf(false) }
    val fallbackUrl = clip.fallbackUrl
    DisposableEffect(player) {
        // A blank fallback URL is passed to the listener as null.
        val listener = ClipVideoListener(usingFallback, fallbackUrl?.ifBlank { null }, currentOnError)
        player.addListener(listener)
        ClipVideoDisposable(player, listener)
    }
    // Runs again both for a new clip and when the fallback flag flips; a fallback keeps the player
    // and swaps only its media source.
    LaunchedEffect(clip.url, usingFallback.value) {
        // The clip's headers are attached to every HTTP request, with a 12-second connect timeout
        // and a 15-second read timeout.
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(clip.headers)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(15_000)
        // When the flag is set but the clip has no fallback, the main URL is loaded again. For
        // example, flag true and fallbackUrl null gives clip.url.
        val activeUrl = if (usingFallback.value) fallbackUrl ?: clip.url else clip.url
        val source = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context, CanvasCache.wrap(context, http)),
        ).createMediaSource(MediaItem.fromUri(activeUrl))
        // CanvasCache.wrap opens the cache on IO; the player is touched only on the main thread it
        // was built on, whatever thread the wrap resumed on.
        withContext(Dispatchers.Main.immediate) {
            // Replacing the source and preparing again restarts loading on the same player
            // instance.
            player.setMediaSource(source)
            player.prepare()
            player.playWhenReady = true
        }
    }
    // Remembering the factory per player keeps AndroidView from receiving a new lambda on every
    // recomposition.
    val factory = remember(player) {
        { viewContext: Context ->
            PlayerView(viewContext).apply {
                // Hides the playback controls and crops the video to fill the 9:16 stage, with
                // black showing behind it until the first frame appears.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setShutterBackgroundColor(AndroidColor.BLACK)
                setPlayer(player)
            }
        }
    }
    // The factory runs only once per view, so this update is what binds a newly remembered player
    // to an existing PlayerView after the URL changes.
    val update = remember(player) { { view: PlayerView -> view.player = player } }
    AndroidView(factory = factory, update = update, modifier = modifier)
}
