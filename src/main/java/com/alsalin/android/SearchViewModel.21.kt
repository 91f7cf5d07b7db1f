package com.alsalin.android

import android.app.Application
import android.graphics.Bitmap
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.MusicClientConfig
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Initial state comes from settings. If reading sources throws, every supported source is
     * used.
     */
    internal val _state = MutableStateFlow(
        MusicUiState(
            sources = runCatching { settings.sources() }.getOrDefault(supportedMusicClientSources),
            downloadFolder = settings.downloadFolderName(),
            downloadFolderConfigured = settings.hasDownloadFolder(),
            downloadCovers = settings.downloadCovers(),
            downloadTags = settings.downloadTags(),
            lyricsMode = settings.lyricsMode(),
            lyricsWhenTagging = settings.lyricsWhenTagging(),
            backgroundDownloads = settings.backgroundDownloads(),
            updateChecksEnabled = settings.updateChecksEnabled(),
            availableUpdate = UpdateChecker.current(context),
            appLanguage = AppLanguage.fromStored(settings.appLanguage())
        )
    )
    val state: StateFlow<MusicUiState> = _state

    private val preferencesBackup = PreferencesBackup(application.applicationContext)
    private var playlistBackupJob: Job? = null
    /**
     * ExoPlayer's own repeat stays off. The app's repeat mode in state is consulted on STATE_ENDED
     * instead.
     */
    private val player = ExoPlayer.Builder(application).build().apply {
        repeatMode = Player.REPEAT_MODE_OFF
        addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                patchPlayer { copy(positionMs = newPosition.positionMs) }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                patchPlayer {
                    copy(
                        isPlaying = isPlaying,
                        // Resuming without a new resolution: start the wallpaper again.
                        animated = animated ?: visualizerResumeUrl().takeIf { isPlaying }
                    )
                }
                // Starting playback ends any hover preview.
                if (isPlaying) stopHoverPreview()
                updateSleepTimer()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // A non-positive duration, such as the unset value, keeps the previously known
                    // durationMs.
                    patchPlayer { copy(durationMs = duration.takeIf { it > 0L } ?: durationMs) }
                } else if (playbackState == Player.STATE_ENDED && !autoAdvancing) {
                    val mode = _state.value.player.repeatMode
                    if (mode == AppPlayerRepeatMode.OFF || mode == AppPlayerRepeatMode.SINGLE) {
                        patchPlayer { copy(isPlaying = false, positionMs = durationMs ?: positionMs) }
                                updateSleepTimer()
                    }
                }
                // Runs on every STATE_ENDED, whether or not the branch above paused the player.
                if (playbackState == Player.STATE_ENDED) playNext(false)
            }
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                // Only playlist replacements matter here. Other timeline changes are ignored.
                if (reason != Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) return
                // The session replaces the offline queue with the visible results.
                // Resolve the newly current track instead of the leftover old queue.
                val song = _state.value.searchResults.getOrNull(player.currentMediaItemIndex)
                    ?: return
                currentSongIsOffline = false
                resolveSessionSong(song, playAfterResolve = true)
                // Bumping the generation makes pending artwork work for the previous item discard
                // its result.
                playGeneration++
            }
            override fun onPlayerError(error: PlaybackException) {
                _state.update {
                    it.copy(
                        player = it.player.copy(
                            isPlaying = false,
                            positionMs = it.player.durationMs ?: it.player.positionMs
                        ),
                        error = error.message ?: "Playback failed"
                    )
                }
                // Advancing waits 600 ms instead of happening inside the error callback.
                viewModelScope.launch {
                    delay(600)
                    playNext(false)
                }
            }
        })
    }

    private val previousArtworkUrls = mutableSetOf<String>()
    private var autoAdvancing = false
    private var playGeneration = 0L

    init {
        // Persist queue/position changes, throttled. Gated on a restore: until one is
        // offered, persisting the player's pre-restore state would overwrite the saved
        // session in the settings file.
        viewModelScope.launch {
            // distinctUntilChanged drops identical snapshots. sample then writes at most one every
            // 2 s.
            _state
                .map { it.player.resumeSnapshot() }
                .distinctUntilChanged()
                .sample(2_000)
                .collect { if (restorePlayer) settings.setResumeState(it) }
        }
        // Playback speed follows the playing format: 1.25× for mp3, normal otherwise.
        viewModelScope.launch {
            _state.map { it.player.format }.distinctUntilChanged().collect { format ->
                if (format != null) {
                    // A null format leaves the current speed unchanged.
                    player.setPlaybackSpeed(if (format == "mp3") 1.25f else 1f)
                }
            }
        }
    }

    internal fun clientConfig(): MusicClientConfig {
        // A blank setting falls back to the build default. Trailing slashes are removed, so
        // "host/api//" becomes "host/api".
        val baseUrl = settings.baseUrl().ifBlank { BuildConfig.DEFAULT_BACKEND_URL }.trimEnd('/')
        val sources = _state.value.sources
        return MusicClientConfig(
            baseUrl = baseUrl,
            sourceFilters = sources,
            searchDefaultSources = sources,
            requestTimeoutSeconds = 20.0,
            retryCount = 1,
            retryInterval = 0.5,
            outputDir = File(getApplication<Application>().filesDir, "downloads").absolutePath
        )
    }
    private fun patchPlayer(transform: PlayerUiState.() -> PlayerUiState) {
        _state.update { it.copy(player = it.player.transform()) }
    }

    private var sessionArtworkJob: Job? = null
    /**
     * Maps a song key to the artwork URL last applied for it, keeping up to 256 entries.
     */
    internal val bestArtworkUrls = LruCache<String, String>(256)
    /**
     * Publishes artwork for the playing queue item to the media session: first the
     * remembered URL, then whatever the resolver finds within 12 seconds, and for
     * SoundCloud tracks without a result the track's own artwork.
     * `replaceMediaItem(currentIndex)` updates the live item so the session's
     * metadata changes. The generation, `mediaId`, URI and playing song are checked
     * after decoding so a slow image cannot update a later selection.
     */
    private fun publishSessionArtwork(song: SongInfo, item: MediaItem) {
        // At most one artwork job runs. A new selection cancels the previous one.
        sessionArtworkJob?.cancel()
        val key = song.key()
        // Captured before any suspension. Every later publish compares it with playGeneration to
        // drop results for an earlier selection.
        val generation = playGeneration
        val offline = _state.value.downloads.firstOrNull { it.key == key }

        sessionArtworkJob = viewModelScope.launch {
            suspend fun publish(cover: ArtworkSources.Cover) {
                val artwork = withContext(Dispatchers.Default) { sessionArtworkBytes(cover.bitmap) } ?: return
                val current = player.currentMediaItem ?: return
                // Only apply the artwork while the same item is still the current one.
                if (generation != playGeneration ||
                    current.mediaId != item.mediaId ||
                    current.localConfiguration?.uri != item.localConfiguration?.uri ||
                    _state.value.player.song?.key() != key
                ) return
                // The URL is remembered only after the checks pass, so a stale image never becomes
                // this key's remembered artwork.
                bestArtworkUrls.put(key, cover.url)
                patchPlayer { copy(artworkUrl = cover.url) }
                val metadata = current.mediaMetadata.buildUpon()
                    .setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    .build()
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    current.buildUpon().setMediaMetadata(metadata).build()
                )
            }

            val rememberedUrl = bestArtworkUrls[key]
            val remembered = CoverCache.load(rememberedUrl, 1600)?.let {
                ArtworkSources.Cover(requireNotNull(rememberedUrl), it)
            }
            // Show the remembered artwork at once; the resolver may replace it.
            remembered?.let { publish(it) }

            var best = remembered
            // The 12 s limit bounds the whole resolve. Covers published before the timeout remain
            // in best.
            withTimeoutOrNull(12_000) {
                try {
                    ArtworkSources(getApplication(), clientConfig()).resolve(
                        song = song,
                        offlineResult = _state.value.searchResults.indexOfFirst {
                            it.key() == key
                        },
                        offlineRequest = offline?.originalRequestHeaders,
                        remembered = remembered
                    ) { artwork ->
                        if (generation != playGeneration) {
                            return@resolve true  // user moved on: stop resolving
                        }
                        best = artwork
                        // Each found cover is shown immediately, and a later one replaces it.
                        publish(artwork)
                        false
                    }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so the timeout and sessionArtworkJob.cancel()
                    // still stop this work. Any other resolver failure just leaves best at the
                    // last published cover.
                    throw e
                } catch (_: Exception) {}
            }

            best?.let { cover ->
                // Embed the shown artwork into a YouTube Music download that has no
                // cover of its own yet.
                if (
                    offline != null &&
                    offline.coverPath == null &&
                    song.source == "YouTubeMusicClient" &&
                    _state.value.downloadCovers
                ) {
                    // Disk work runs on IO. Downloads are refreshed only when the cover was
                    // actually added.
                    val added = withContext(Dispatchers.IO) {
                        addSessionCover(cover, key, offline)
                    }
                    if (added) refreshDownloads()
                }
                // Any found cover, remembered or resolved, skips the SoundCloud fallback.
                return@launch
            }
            if (song.source != "SoundCloudMusicClient") return@launch
            // No fallback is tried unless the identifier parses as a Long.
            val id = song.identifier?.takeIf { it.toLongOrNull() != null } ?: return@launch
            val config = clientConfig()
            val fallback = withTimeoutOrNull(5_000) {
                runCatching {
                    val client = MusicClient(config)
                    // The client is closed even when artworkURL throws. runCatching turns that
                    // failure into null.
                    try {
                        client.artworkURL(id.toLong(), "t500x500")
                    } finally {
                        client.close()
                    }
                }.getOrNull()
            } ?: return@launch
            val image = CoverCache.load(fallback, 1600) ?: return@launch
            publish(ArtworkSources.Cover(fallback, image))
        }
    }
    /**
     * Scales the bitmap down to at most 640 px on its longest side and encodes it as
     * JPEG at quality 90, or at 75 when the first result exceeds 240 KiB, for the
     * session's artwork data. Returns null when encoding fails.
     */
    internal fun sessionArtworkBytes(bitmap: Bitmap): ByteArray? {
        val image = run {
            val largest = maxOf(bitmap.width, bitmap.height)
            if (largest <= 640) bitmap
            else Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * 640 / largest).coerceAtLeast(1),
                (bitmap.height * 640 / largest).coerceAtLeast(1),
                true
            )
        }
        return try {
            ByteArrayOutputStream().use { stream ->
                if (!image.compress(Bitmap.CompressFormat.JPEG, 90, stream)) null
                else if (stream.size() <= 240 * 1024) stream.toByteArray()
                else {
                    // Reset clears the quality-90 bytes so the second encode doesn't append to
                    // them.
                    stream.reset()
                    if (!image.compress(Bitmap.CompressFormat.JPEG, 75, stream)) null
                    else stream.toByteArray()
                }
            }
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap is never recycled here and
            // stays usable.
            if (image !== bitmap) image.recycle()
        }
    }
}
