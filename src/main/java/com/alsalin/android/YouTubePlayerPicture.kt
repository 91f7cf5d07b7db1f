/*
 * Shows the video picture of the current song from a shared ExoPlayer, or a supplied fallback when
 * the player is absent, disabled or holding another media item. YouTubePlayerPicture decides
 * whether video should appear from a title/flag heuristic, a small cache of songs already seen
 * moving, and the player's video-size callbacks. PictureSurface attaches a TextureView to the
 * player and, when asked to inspect, samples frames until it reports motion or a still picture;
 * those callbacks flip the caller's state. With onExitLandscape null the picture sits in an
 * embedded box with quality and fullscreen buttons; otherwise it fills a black stage with
 * tap-toggled controls and VideoTimeline. Both layouts share the quality bottom sheet, which
 * reports the choice through onQuality.
 */
package com.alsalin.android

import android.content.Intent
import android.graphics.Bitmap
import android.util.LruCache
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Song keys that PictureSurface saw moving; only true is ever stored, and past 24 entries the
 * least recently used key is dropped. A hit lets a revisited song start as video without
 * inspection.
 */
private val confirmedMotion = LruCache<String, Boolean>(24)
/**
 * Needs a watch URL first; then either rawData["youtubeMusicVideo"] equals Boolean true, or the
 * title matches case-insensitively, e.g. "Song (Official Music Video)" matches while "Official
 * Audio" does not. A null title becomes "" and never matches.
 */
fun SongInfo.hasMusicVideoPreview(): Boolean {
    if (YouTubeMusicClient.watchUrl(this) == null) return false
    val flaggedMusicVideo = rawData["youtubeMusicVideo"] == true
    return flaggedMusicVideo || songName.orEmpty().contains(Regex("(?i)official (music )?video|официальный клип"))
}

/**
 * Only exact heights get names; anything else falls back to the number, e.g. 480 gives "480p" and
 * 1088 gives "1088p". The sheet also compares these labels to decide which rows are prominent.
 */
private fun resolutionLabel(height: Int): String = when (height) {
    720 -> "HD"
    1080 -> "Full HD"
    1440 -> "2K"
    2160 -> "4K"
    else -> "${height}p"
}

/**
 * Composable that picks between the fallback and the video surface, keeps per-song video state and
 * draws either the embedded or the full-screen layout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun YouTubePlayerPicture(
    song: SongInfo,
    enabled: Boolean,
    expanded: Boolean = false,
    onPlayPause: () -> Unit = {},
    onPrevious: () -> Unit = {},
    onNext: () -> Unit = {},
    heights: List<Int> = emptyList(),
    quality: Int? = null,
    onQuality: (Int?) -> Unit = {},
    onExitLandscape: (() -> Unit)? = null,
    frameModifier: ((Float?) -> Modifier)? = null,
    fallback: @Composable () -> Unit,
) {
    val player = PlayerHolder.player
    // The surface is only used when the player's current item is this song; otherwise the fallback
    // is drawn, wrapped in frameModifier(null) when a frame is requested, since no video aspect is
    // known.
    if (!enabled || player == null || player.currentMediaItem?.mediaId != song.key()) {
        if (frameModifier == null) fallback() else Box(frameModifier(null), contentAlignment = Alignment.Center) { fallback() }
        return
    }
    val context = LocalContext.current
    // Saveable, so the controls' shown or hidden state survives activity recreation.
    var controlsVisible by rememberSaveable { mutableStateOf(true) }
    val videoSurfaceInteraction = remember { MutableInteractionSource() }
    // Keyed on the song so a song change closes the sheet.
    var qualityDialog by remember(song.key()) { mutableStateOf(false) }
    // Keyed per song: videoActive means a positive video size was seen or predicted,
    // hasVideoMotion means motion is predicted or confirmed, and hiddenStaticVideo is set once
    // inspection judges the picture still.
    val predictedPicture = song.hasMusicVideoPreview() || confirmedMotion[song.key()] == true
    var videoActive by remember(song.key()) { mutableStateOf(predictedPicture || (player.videoSize.width > 0 && player.videoSize.height > 0)) }
    var hasVideoMotion by remember(song.key()) { mutableStateOf(predictedPicture) }
    var hiddenStaticVideo by remember(song.key()) { mutableStateOf(false) }
    // Keyed on the player only, and kept current by the listener below.
    var playing by remember(player) { mutableStateOf(player.isPlaying) }
    var playerHeight by remember(song.key()) { mutableIntStateOf(player.videoSize.height) }
    // 16:9 stands until a positive video size arrives.
    var aspect by remember(song.key()) { mutableFloatStateOf(16f / 9f) }
    DisposableEffect(player, song.key()) {
        // Zero sizes are ignored so the last valid aspect stays; the pixel ratio corrects
        // anamorphic video, e.g. 1440x1080 at ratio 4/3 gives 1920/1080 ≈ 1.78.
        fun updateSize(s: VideoSize) {
            if (s.height > 0 && s.width > 0) { playerHeight = s.height; aspect = s.width * s.pixelWidthHeightRatio / s.height }
        }
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(value: Boolean) { playing = value }
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width <= 0 || videoSize.height <= 0) return
                videoActive = true
                // Only preview-like songs are taken as moving on size alone; others stay
                // unconfirmed, which makes PictureSurface inspect them.
                if (song.hasMusicVideoPreview()) hasVideoMotion = true
                updateSize(videoSize)
            }
        }
        player.addListener(listener)
        // The listener fires only on changes, so the size already known to the player is applied
        // at once.
        updateSize(player.videoSize)
        onDispose { player.removeListener(listener) }
    }
    // Video replaces the fallback only when a size was seen, motion is known and the picture was
    // not judged still.
    val showVideo = videoActive && hasVideoMotion && !hiddenStaticVideo

    if (onExitLandscape == null) {
        // The frame gets the video aspect only while video is shown, and null otherwise.
        Box(if (frameModifier != null) frameModifier(if (showVideo) aspect else null) else Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // While unconfirmed the surface stays composed at alpha .01 so frames can be sampled;
            // once judged still it leaves composition, which clears the texture view from the
            // player.
            if (!hiddenStaticVideo)
                PictureSurface(
                    player,
                    aspect,
                    visible = hasVideoMotion,
                    inspect = videoActive && !hasVideoMotion,
                    onMotion = { confirmedMotion.put(song.key(), true); hasVideoMotion = true },
                    onStillPicture = { hiddenStaticVideo = true },
                )
            // Drawn after the surface, so the fallback covers it whenever video is not shown.
            if (!showVideo) fallback()
            if (expanded && videoActive && hasVideoMotion && onExitLandscape == null)
                // The height label falls back to "Авто" until a height is known; the quality
                // button is disabled with no heights, and fullscreen starts
                // LandscapeVideoActivity.
                VideoDisplayButtons(resolutionLabel(playerHeight).takeIf { playerHeight > 0 } ?: "Авто", heights.isNotEmpty(), false, { qualityDialog = true }, { context.startActivity(Intent(context, LandscapeVideoActivity::class.java)) }, Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
    } else {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            // Full-screen surface uses the defaults: always visible and never inspected.
            PictureSurface(player, aspect)
            val videoSurfaceLabel = if (controlsVisible) "Скрыть управление" else "Показать управление"
            // A transparent, ripple-free layer over the picture toggles the controls; it sits
            // below the controls, so their own buttons still receive clicks.
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = videoSurfaceInteraction,
                        indication = null,
                        onClickLabel = videoSurfaceLabel,
                    ) { controlsVisible = !controlsVisible },
            )
            if (controlsVisible) {
                // Darkens the top and bottom edges behind the title row and the timeline.
                Box(
                    Modifier.matchParentSize().background(
                        Brush.verticalGradient(listOf(Color.Black.copy(alpha = .72f), Color.Transparent, Color.Transparent, Color.Black.copy(alpha = .76f)))
                    )
                )
                // Safe-drawing padding keeps the controls clear of system bars and cutouts.
                Box(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp, vertical = 12.dp)) {
                    Row(Modifier.fillMaxWidth().align(Alignment.TopCenter), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        val resolutionText = resolutionLabel(playerHeight).takeIf { playerHeight > 0 } ?: "Авто"
                        Column(Modifier.weight(1f)) {
                            Text(song.songName.orEmpty(), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineSmall)
                            Text(song.singers.orEmpty(), color = Color.White.copy(alpha = .76f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // With fullscreen true the button shows the exit icon and calls
                        // onExitLandscape.
                        VideoDisplayButtons(resolutionText, heights.isNotEmpty(), true, { qualityDialog = true }, { onExitLandscape?.invoke() })
                    }
                    Row(Modifier.align(Alignment.Center), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                        GlassCircle(48.dp, onPrevious, Appearance.liquidGlass, "Предыдущий") { Icon(Icons.Rounded.SkipPrevious, null, Modifier.size(28.dp), Color.White) }
                        // Icon and label follow the listener-driven playing flag.
                        GlassCircle(60.dp, onPlayPause, Appearance.liquidGlass, if (playing) "Пауза" else "Воспроизвести") { Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, null, Modifier.size(30.dp), Color.White) }
                        GlassCircle(48.dp, onNext, Appearance.liquidGlass, "Следующий") { Icon(Icons.Rounded.SkipNext, null, Modifier.size(28.dp), Color.White) }
                    }
                    VideoTimeline(player, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
    }
    // Shared by both layouts and opened from either quality button.
    if (qualityDialog) ModalBottomSheet(onDismissRequest = { qualityDialog = false }) {
        Text("Качество видео", modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.titleLarge)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp), contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null entry comes first as the automatic option, then the heights in the given
            // order; duplicates give duplicate rows.
            val options = listOf<Int?>(null) + heights
            items(options) { height ->
                val selected = quality == height
                // Auto and the 1080, 1440 and 2160 rows get larger text and padding.
                val prominent = height == null || resolutionLabel(height) == "Full HD" || resolutionLabel(height) == "2K" || resolutionLabel(height) == "4K"
                val shape = RoundedCornerShape(18.dp)
                val container = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
                // Clicking reports the choice and closes the sheet; the check mark follows the
                // quality parameter, so it moves only once the caller passes the new value.
                Row(
                    Modifier.fillMaxWidth().clip(shape).background(container).clickable { onQuality(height); qualityDialog = false }.padding(horizontal = 16.dp, vertical = (if (prominent) 16.dp else 12.dp)),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(if (height == null) "Авто" else "${height}p", style = if (prominent) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge)
                            if (height != null) Text(resolutionLabel(height), color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                        }
                        Text(if (height == null) "Самое качество без лишней нагрузки" else "Локально сохранённая видеоверсия", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    if (selected) Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
                }
            }
        }
    }
}

/**
 * Pill with a quality text button and a fullscreen toggle, used by both layouts.
 */
@Composable
private fun VideoDisplayButtons(
    quality: String,
    qualityEnabled: Boolean,
    fullscreen: Boolean,
    onQuality: () -> Unit,
    onResize: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .background(Color.Black.copy(alpha = .42f), CircleShape)
            .glassControl(CircleShape, Color(0xFF17181B)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Disabled when there are no heights to choose from.
        TextButton(
            onClick = onQuality,
            enabled = qualityEnabled,
            contentPadding = PaddingValues(horizontal = 10.dp),
            modifier = Modifier.height(40.dp).defaultMinSize(minWidth = 42.dp),
        ) { Text(quality, color = Color.White, style = MaterialTheme.typography.labelMedium) }
        IconButton(onResize, Modifier.size(44.dp)) {
            Icon(
                if (fullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                if (fullscreen) "Свернуть видео" else "На весь экран",
                Modifier.size(20.dp),
                Color.White,
            )
        }
    }
}

/**
 * Seek bar and elapsed/remaining times, polled from the player rather than pushed.
 */
@Composable
private fun VideoTimeline(player: ExoPlayer, modifier: Modifier = Modifier) {
    var position by remember(player) { mutableLongStateOf(player.currentPosition) }
    // ExoPlayer reports an unknown duration as a negative value, which is clamped to 0.
    var duration by remember(player) { mutableLongStateOf(player.duration.coerceAtLeast(0)) }
    var preview by remember(player) { mutableStateOf<Float?>(null) }
    // Refreshes every 200 ms; the loop is cancelled when the timeline leaves composition or the
    // player changes.
    LaunchedEffect(player) {
        while (true) {
            position = player.currentPosition
            duration = player.duration.coerceAtLeast(0)
            delay(200)
        }
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        // A drag preview overrides playback position; otherwise e.g. 30 000 of 120 000 ms gives
        // 0.25, and an unknown duration gives 0.
        val sliderValue = preview ?: if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        // Seeking needs a known duration and a seekable item.
        val canSeek = duration > 0 && player.isCurrentMediaItemSeekable
        // The first callback stores the dragged fraction, the second seeks to that fraction of the
        // duration, e.g. 0.5 of 240 000 ms seeks to 120 000, and the trailing one clears the
        // preview.
        ThinSeek(
            sliderValue,
            { preview = it },
            { player.seekTo((duration * it).toLong()) },
            canSeek,
            Color.White,
            Color.White.copy(alpha = .28f),
            5.dp,
            null,
            touchHeight = 36.dp,
        ) { preview = null }
        // Times follow the preview while dragging so the labels match the thumb.
        val shown = preview?.let { (duration * it).toLong() } ?: position
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(playerTime(shown), color = Color.White, style = MaterialTheme.typography.labelMedium)
            Text("\u2212${playerTime(duration - shown)}", color = Color.White.copy(alpha = .8f), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Hosts the TextureView the player renders into and, while inspect is true, samples it for motion.
 */
@Composable
private fun PictureSurface(
    player: ExoPlayer,
    aspect: Float,
    visible: Boolean = true,
    inspect: Boolean = false,
    onMotion: () -> Unit = {},
    onStillPicture: () -> Unit = {},
) {
    // Set by the view factory, which restarts the effect below once the view exists.
    var textureView by remember(player) { mutableStateOf<TextureView?>(null) }
    // Keyed on inspect, so when the caller stops inspecting the loop is cancelled.
    LaunchedEffect(player, textureView, inspect) {
        val view = textureView ?: return@LaunchedEffect
        if (!inspect) return@LaunchedEffect
        // Compares downscaled frames to tell a moving video from a still picture.
        val width = 24
        val height = 14
        // One small reused bitmap; the two arrays hold the previous and the latest sample.
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val before = IntArray(width * height)
        val after = IntArray(width * height)
        var hasBefore = false
        var movingFrames = 0
        var samples = 0
        try {
            // Each later sample is compared with the sample captured just before it. At least 75
            // playing samples at 400 ms apart means about 30 seconds of
            // playback before a picture is judged still.
            while (samples < 75) {
                delay(400)
                // Samples count only while playing and the surface is available, so paused time
                // neither counts nor ends the loop.
                if (player.isPlaying && view.isAvailable) {
                    view.getBitmap(frame)
                    frame.getPixels(after, 0, width, 0, 0, width, height)
                    samples += 1
                    if (hasBefore) {
                        // A pixel counts as changed when its summed RGB difference exceeds 36,
                        // e.g. 13 per channel gives 39 and counts, 12 per channel gives 36 and
                        // does not.
                        val changedPixels = after.indices.count { index ->
                            abs(android.graphics.Color.red(after[index]) - android.graphics.Color.red(before[index])) +
                                abs(android.graphics.Color.green(after[index]) - android.graphics.Color.green(before[index])) +
                                abs(android.graphics.Color.blue(after[index]) - android.graphics.Color.blue(before[index])) > 36
                        }
                        // With 336 pixels the threshold is 336/20 = 16 changed pixels; any quieter
                        // comparison resets the streak.
                        movingFrames = if (changedPixels >= after.size / 20) movingFrames + 1 else 0
                        // The latest sample becomes the baseline for the next comparison.
                        after.copyInto(before)
                        // Two moving comparisons in a row confirm motion and end the effect.
                        if (movingFrames >= 2) {
                            onMotion()
                            return@LaunchedEffect
                        }
                    } else {
                        after.copyInto(before)
                        hasBefore = true
                    }
                }
            }
            // No motion was detected in the sampled frames.
            onStillPicture()
        } finally {
            // Runs on return, completion and cancellation alike, so the sampling bitmap is always
            // released.
            frame.recycle()
        }
    }
    // Keyed on the player so a new player gets a fresh view, and onRelease detaches the old view
    // from it.
    key(player) {
        AndroidView(
            modifier = Modifier.aspectRatio(aspect).graphicsLayer { alpha = if (visible) 1f else .01f },
            factory = { context ->
                TextureView(context).also { view ->
                    textureView = view
                    // Attaching here ties the player's output to the view from its creation.
                    player.setVideoTextureView(view)
                }
            },
            onRelease = { view -> player.clearVideoTextureView(view) },
        )
    }
}
