package com.alsalin.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.source.isPreviewRecording
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import music.control.ResolvedVideo

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    private val playbackQueue = PlaybackQueue()
    private val waitingForWave = MutableStateFlow<String?>(null)
    private val foreground = MutableStateFlow(false)
    private lateinit var library: LibraryStore
    private val player = ExoPlayer.Builder(application).build()
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state
    private val _playerProgress = MutableStateFlow(0f)
    private var refreshJob: Job? = null
    private var pendingVideo: Deferred<ResolvedVideo?>? = null
    private var sourceSelectionJob: Job? = null
    private var qualityJob: Job? = null
    private var upcomingYoutube: UpcomingYoutube? = null
    private var playGeneration = 0L
    private var lastListeningTick = 0L
    private var listenedMs = 0L
    private var listeningRecorded = false
    private var refreshAttempted = false
    private var qobuzRefreshCanFallBack = false
    private var exactPlaybackVersion = false
    private var canvasJob: Job? = null
    private var visualTrackKey: String? = null
    private var visualLightweight = false
    private var sessionArtworkJob: Job? = null

    fun selectVideoQuality(height: Int?) {
        val current = _state.value.player
        val song = current.song ?: return
        if (!current.youtubeVideo) return
        // A pending switch is cancelled even when the requested height already matches, so
        // reselecting the current quality drops an in-flight change.
        qualityJob?.cancel()
        if (current.videoQuality == height) return
        val generation = playGeneration
        qualityJob = viewModelScope.launch {
            // With no height requested, 720 is asked for and whatever height comes back is
            // accepted.
            val video = resolveGuestVideo(song, height ?: 720, 15_000L)
            // Another track was started while the video was resolving
            if (generation != playGeneration) return@launch
            if (video == null || height != null && video.height != height) {
                _messages.tryEmit("Это качество видео сейчас недоступно")
                return@launch
            }
            // The user may have left video mode while the stream was resolving.
            if (!_state.value.player.youtubeVideo) return@launch
            switchYoutubeVideo(song, video, height)
        }
    }

    private fun switchYoutubeVideo(song: SongInfo, video: ResolvedVideo, quality: Int?) {
        // An ended or failed player is left alone rather than re-prepared with a new source.
        if (player.playbackState == Player.STATE_ENDED || player.playerError != null) return
        // Only swap the source when the current item is still this song.
        val currentItem = player.currentMediaItem
            ?.takeIf { it.mediaId == key(song) }
            ?: return
        val replacementItem = currentItem.buildUpon()
            .setUri(video.audioUrl)
            .setMimeType(null)
            .build()
        // Non-seekable items may report a lower position, so the last position shown in the UI is
        // also taken to avoid rewinding.
        val position = if (player.isCurrentMediaItemSeekable) {
            player.currentPosition.coerceAtLeast(0L)
        } else {
            maxOf(player.currentPosition, _state.value.player.positionMs, 0L)
        }
        _state.update {
            it.copy(
                player = it.player.copy(
                    youtubeVideo = true,
                    videoHeights = (it.player.videoHeights + video.heights)
                        .distinct()
                        .sortedDescending(),
                    videoQuality = quality,
                ),
            )
        }
        player.setMediaSource(video.createSource(replacementItem), position)
        player.prepare()
        publishSessionArtwork(song, replacementItem)
    }

    fun play(song: SongInfo, startAtMs: Long = 0L, exactVersion: Boolean = false) {
        // Work started for the previous track must not finish after this one begins.
        qualityJob?.cancel()
        pendingVideo?.cancel()
        sourceSelectionJob?.cancel()
        qobuzRefreshCanFallBack = false
        exactPlaybackVersion = exactVersion ||
            song.preferSource ||
            song.source == "YouTubeMusicClient"
        waitingForWave.value = null
        // A video picked from "Мне нравится" while on screen streams even if a local file exists.
        val manuallyChosenVideo = _state.value.playbackSourceTitle == "Мне нравится" &&
            foreground.value &&
            Appearance.musicVideoAllowed(getApplication())
        if (song.source == "YouTubeMusicClient" &&
            (library.localFileFor(song, exactPlaybackVersion) == null || manuallyChosenVideo)
        ) {
            val watchUrl = YouTubeMusicClient.watchUrl(song)
            if (watchUrl == null || !foreground.value) {
                _messages.tryEmit("Откройте доступную запись YouTube Music на экране приложения")
                return
            }
            // Bumping the generation makes pending coroutines from the previous track drop their
            // results.
            playGeneration++
            refreshJob?.cancel()
            player.pause()
            settleListening()
            listenedMs = 0L
            listeningRecorded = false
            player.clearMediaItems()
            _playerProgress.value = 0f
            // A prefetched stream is reused only for the same track, if not cancelled and under 5
            // minutes (300,000 ms) old.
            val reservedStream = upcomingYoutube
                ?.takeIf {
                    it.key == key(song) &&
                        !it.stream.isCancelled &&
                        SystemClock.elapsedRealtime() - it.createdAt < 5 * 60_000L
                }
                ?.stream
            // The reserved stream is consumed so it cannot be used twice.
            if (reservedStream != null) upcomingYoutube = null
            playbackQueue.play(song)
            publishQueue()
            refreshAttempted = false
            resolveYoutubePlayback(song, startAtMs, reservedStream)
            return
        }

        // Unsupported sources still play if the audio is spoken or downloaded.
        if (!ALL_SOURCES.contains(song.source) &&
            !isSpokenAudio(song) &&
            library.localFileFor(song, exactPlaybackVersion) == null
        ) {
            _messages.tryEmit("Этот провайдер больше не поддерживается. Скачанные треки доступны офлайн.")
            return
        }
        val previousKey = _state.value.player.song?.let(::key)
        // Replaying the same track keeps its accumulated listening time.
        if (previousKey != key(song)) {
            settleListening()
            listenedMs = 0L
            listeningRecorded = false
        }
        lastListeningTick = SystemClock.elapsedRealtime()
        if (foreground.value) enrichMetadata(song)

        playGeneration++
        sessionArtworkJob?.cancel()
        refreshJob?.cancel()
        refreshAttempted = false
        val usesQobuzAccount = song.source == "QobuzMusicClient" &&
            library.qobuzUserToken.isNotBlank()
        // Start directly from a download URL, except Qobuz with a user token or a Deezer preview,
        // or from a local file.
        if ((!song.downloadUrl.isNullOrBlank() &&
                !usesQobuzAccount &&
                (song.source != "DeezerMusicClient" || !isPreviewRecording(song))) ||
            library.localFileFor(song, exactPlaybackVersion) != null
        ) {
            startPlayback(song, startAtMs)
            return
        }

        // Otherwise show a loading state while the URL is refreshed.
        playbackQueue.play(song)
        publishQueue()
        _state.update {
            it.copy(
                player = PlayerUiState(
                    song = song,
                    isLoading = true,
                    resumeFromMs = startAtMs,
                ),
            )
        }
        refreshPlayback(song, startAtMs)
    }
    fun setPlayerVisualsVisible(visible: Boolean) {
        val song = _state.value.player.song
        if (visible && foreground.value && song != null) {
            // Skip when the same track's visuals are already loaded in the same lightweight mode.
            if (
                visualTrackKey == key(song) &&
                visualLightweight == Appearance.lightweight
            ) {
                return
            }
            visualLightweight = Appearance.lightweight
            visualTrackKey = key(song)
            resolveCanvas(song)
            return
        } else if (canvasJob?.isActive == true) {
            visualTrackKey = null
        }
        canvasJob?.cancel()
    }

}
