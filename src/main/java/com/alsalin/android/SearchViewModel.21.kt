/*
 * Holds the search screen's UI state in a StateFlow and drives an ExoPlayer whose listener writes
 * playback changes back into that state. Player events update state through patchPlayer and
 * _state.update, and ended or failed playback moves on through playNext. The init block watches
 * the state flow: it saves a throttled resume snapshot once restorePlayer is set, and sets
 * playback speed from the current format. clientConfig builds backend client settings from stored
 * settings and the currently chosen sources.
 */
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
    private val player = ExoPlayer.Builder(application).build().apply {
        // ExoPlayer itself never repeats; the app's own repeat mode lives in state, so every track
        // end reaches onPlaybackStateChanged below.
        repeatMode = Player.REPEAT_MODE_OFF
        addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Copies the new position into state so a seek or track skip shows at once.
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
                // Real playback starting ends any hover preview, so the two never play together.
                if (isPlaying) stopHoverPreview()
                updateSleepTimer()
            }
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // The player's duration is used only if positive; an unknown or zero duration
                    // keeps the durationMs already in state.
                    patchPlayer { copy(durationMs = duration.takeIf { it > 0L } ?: durationMs) }
                } else if (playbackState == Player.STATE_ENDED && !autoAdvancing) {
                    val mode = _state.value.player.repeatMode
                    // With repeat OFF or SINGLE, the ended track is shown as stopped at its end;
                    // this is skipped while autoAdvancing is set.
                    if (mode == AppPlayerRepeatMode.OFF || mode == AppPlayerRepeatMode.SINGLE) {
                        patchPlayer { copy(isPlaying = false, positionMs = durationMs ?: positionMs) }
                                updateSleepTimer()
                    }
                }
                // Runs on every ended state, whatever the repeat mode or autoAdvancing flag.
                if (playbackState == Player.STATE_ENDED) playNext(false)
            }
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                if (reason != Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) return
                // The session replaces the offline queue with the visible results.
                // Resolve the newly current track instead of the leftover old queue.
                val song = _state.value.searchResults.getOrNull(player.currentMediaItemIndex)
                    ?: return
                currentSongIsOffline = false
                resolveSessionSong(song, playAfterResolve = true)
                playGeneration++
            }
            override fun onPlayerError(error: PlaybackException) {
                // One update stops playback, moves the position to the duration when known, and
                // sets the error text, falling back to "Playback failed" when the exception has no
                // message.
                _state.update {
                    it.copy(
                        player = it.player.copy(
                            isPlaying = false,
                            positionMs = it.player.durationMs ?: it.player.positionMs
                        ),
                        error = error.message ?: "Playback failed"
                    )
                }
                // Launched in viewModelScope, so the 600 ms wait before advancing is cancelled if
                // the view model is cleared.
                viewModelScope.launch {
                    delay(600)
                    playNext(false)
                }
            }
        })
    }

    init {
        // Persist queue/position changes, throttled. Gated on a restore: until one is
        // offered, persisting the player's pre-restore state would overwrite the saved
        // session in the settings file.
        viewModelScope.launch {
            // Only distinct snapshots pass, and sample emits at most the latest one every 2
            // seconds, so quick position changes become one write.
            _state
                .map { it.player.resumeSnapshot() }
                .distinctUntilChanged()
                .sample(2_000)
                .collect { if (restorePlayer) settings.setResumeState(it) }
        }
        // Playback speed follows the playing format: 1.25× for mp3, normal otherwise.
        viewModelScope.launch {
            // A null format leaves the speed as it is; going from "mp3" to any other format sets
            // speed back to 1.
            _state.map { it.player.format }.distinctUntilChanged().collect { format ->
                if (format != null) {
                    player.setPlaybackSpeed(if (format == "mp3") 1.25f else 1f)
                }
            }
        }
    }

    internal fun clientConfig(): MusicClientConfig {
        // A blank stored URL falls back to DEFAULT_BACKEND_URL, and every trailing slash is
        // removed, so a value ending in "//" loses both.
        val baseUrl = settings.baseUrl().ifBlank { BuildConfig.DEFAULT_BACKEND_URL }.trimEnd('/')
        // The same source list serves as both the filter and the default search sources.
        val sources = _state.value.sources
        // Downloads go to a "downloads" folder inside the app's private files directory.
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
}
