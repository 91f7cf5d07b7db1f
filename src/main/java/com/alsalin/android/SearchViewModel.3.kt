package com.alsalin.android

import android.app.Application
import android.os.SystemClock
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.TrackGenreClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private var brokenInRow = 0
    private var exactPlaybackVersion = false
    private var qobuzRefreshCanFallBack = false
    internal var refreshAttempted = false
    private var topUpJob: Job? = null
    internal var waveEpoch = 0

    val waveStore = WaveStore(application)
    private val similarArtists = SimilarArtists(application)
    internal val library = LibraryStore(application)
    internal val downloads = DownloadStore(application)

    internal var waveSessionKeys: Set<String> = emptySet()

    internal val waitingForWave = MutableStateFlow<String?>(null)
    internal val metadataClient = TrackGenreClient()
    /**
     * At most 3 metadata lookups and 2 downloads run at the same time.
     */
    internal val metadataSlots = Semaphore(3)
    internal val downloadSlots = Semaphore(2)

    internal val automaticJobs = mutableMapOf<String, Job>()
    private var lastListeningTick = SystemClock.elapsedRealtime()
    internal val foreground = MutableStateFlow(false)

    /**
     * With no saved playback the queue starts empty at index -1, so queueIndex becomes 0.
     */
    private val restoredPlayback = library.playback()
    internal val playbackQueue = PlaybackQueue(
        restoredPlayback?.queue ?: emptyList(),
        restoredPlayback?.index ?: -1,
        restoredPlayback?.shuffle ?: false,
        restoredPlayback?.history ?: emptyList(),
    )
    private val _playerProgress = MutableStateFlow(0f)
    val playerProgress: StateFlow<Float> = _playerProgress.asStateFlow()
    private val _state = MutableStateFlow(
        MusicUiState(
            likes = emptyList(),
            shuffle = playbackQueue.shuffle,
            queue = playbackQueue.items.toList(),
            // 1-based position of the current item in the queue.
            queueIndex = playbackQueue.index + 1,
            queueSize = playbackQueue.size,
            history = playbackQueue.historyItems,
            pendingPlaylistJobs = library.pendingPlaylistTransfers(),
            player = restoredPlayback?.let { saved ->
                val song = saved.queue.getOrNull(saved.index)
                // Duration is stored in seconds and shown in ms: 215 s gives 215000 ms. Without a
                // song it is 0.
                PlayerUiState(
                    song = song,
                    positionMs = saved.positionMs,
                    durationMs = (song?.durationSeconds ?: 0L) * 1000L,
                )
            } ?: PlayerUiState(),
            playedTracks = waveStore.totalPlays(),
            autoDownload = library.autoDownload,
            taste = library.lastKeyword,
            activeSources = supportedSources(library.activeSources),
            serviceTrials = waveStore.coefficients(),
            sessionSource = restoredPlayback?.sourceTitle,
            savedFiles = library.savedFiles(),
            playlists = emptyList(),
            likeKeys = emptySet(),
            listeningHistory = emptyList(),
            libraryTab = library.tab,
            waveCandidates = emptyList(),
            likedAlbums = library.likedAlbums(),
            spokenWords = library.spokenFavorites(),
            dislikedArtists = library.dislikedArtists(),
            downloadLimitBytes = downloads.limitBytes,
            downloadCovers = downloads.downloadCovers,
            downloadLyrics = downloads.downloadLyrics,
            downloadClips = downloads.downloadClips,
            yandexToken = library.yandexToken,
            qobuzAppId = library.qobuzAppId,
            qobuzAppSecret = library.qobuzAppSecret,
            qobuzUserToken = library.qobuzUserToken,
            youtubeOAuthClientId = library.youtubeOAuthClientId,
            youtubeOAuthClientSecret = library.youtubeOAuthClientSecret,
            youtubeSignedIn = library.youtubeOAuthRefreshToken.isNotBlank(),
            soundcloudClientId = library.soundcloudClientId,
        )
    )
    val state = _state.asStateFlow()

    // One-shot messages for the UI; nothing is replayed to new collectors.
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    internal val logger = SearchLogger()

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Any playback that starts resets the broken-track streak. Any pause cancels the wave
            // top-up job, and the next play starts it again.
            if (isPlaying) {
                brokenInRow = 0
                resumeWaveTopUp()
            } else {
                topUpJob?.cancel()
                topUpJob = null
            }
            publishPlayer()
            updatePlaybackTicker()
            checkpointPosition()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // If playback is paused while the app is not in the foreground, the player is stopped.
            if (!playWhenReady && !foreground.value) {
                stopPausedPlayer()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            publishPlayer()
            if (playbackState == Player.STATE_ENDED) {
                // Listening time is settled before the queue advances, so it counts against the
                // track that just ended.
                settleListening()
                advanceQueue(true)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            _state.update { it.copy(player = it.player.copy(isPlaying = false, isBuffering = false)) }
            logger.error("Playback failed: " + error.errorCodeName + ": " + error.message)
            val song = _state.value.player.song
            if (song != null && song.source == "YouTubeMusicClient") {
                // The position is clamped to zero or more before it is handed to the resolver.
                val position = player.currentPosition.coerceAtLeast(0L)
                // A failed YouTube video falls back to audio at the same position, with no check
                // of the error code.
                if (_state.value.player.youtubeVideo) {
                    refreshAttempted = true
                    resolveYoutubePlayback(song, position, video = false)
                } else {
                    val errorCode = error.errorCode
                    // 2xxx codes are IO errors: the stream URL may have expired, so resolve it once more.
                    if (errorCode in 2000..2999 && !refreshAttempted
                        && library.localFileFor(song, exactPlaybackVersion) == null
                    ) {
                        refreshAttempted = true
                        resolveYoutubePlayback(song, position)
                    } else {
                        youtubeStreamUnavailable(song, position)
                    }
                }
                return
            }
            // For podcast and audiobook sources the error only shows a message: no refresh and no
            // skip.
            if (song?.source == "PodcastIndex") {
                _messages.tryEmit("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u043f\u0443\u0441\u043a \u043f\u043e\u0434\u043a\u0430\u0441\u0442\u0430")
                return
            }
            if (song?.source == "InternetArchiveAudiobooks") {
                _messages.tryEmit("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0433\u043b\u0430\u0432\u0443 \u0438\u0437 Internet Archive")
                return
            }
            val errorCode = error.errorCode
            // IO errors (2xxx) or a decoder that failed to initialise (4001).
            val sourceError = errorCode in 2000..2999 || error.errorCode == 4001
            // This allows a second refresh even though refreshAttempted is already set, but only
            // for Qobuz when qobuzRefreshCanFallBack is set and no exact version was asked for.
            val retryAfterQobuzRefresh = song?.source == "QobuzMusicClient"
                && refreshAttempted && qobuzRefreshCanFallBack && !exactPlaybackVersion
            // A song with a local file is not refreshed; it is reported and skipped.
            if (song != null && sourceError && library.localFileFor(song, exactPlaybackVersion) == null) {
                // A file: URL is never refreshed, because it has no stream URL to resolve again.
                if (!(song.downloadUrl ?: "").startsWith("file:")
                    && (!refreshAttempted || retryAfterQobuzRefresh)
                ) {
                    refreshAttempted = true
                    val httpStatus = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
                    refreshPlayback(
                        song,
                        player.currentPosition.coerceAtLeast(0L),
                        httpStatus,
                        retryAfterQobuzRefresh,
                    )
                    return
                }
            }
            _messages.tryEmit("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0442\u0440\u0435\u043a: " + error.errorCodeName)
            skipBrokenWaveTrack(song)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            publishPlayer()
        }
    }

    /**
     * A player already held in PlayerHolder is reused, and only a newly created one gets audio
     * attributes. Either way it is stored back in PlayerHolder and this ViewModel adds its own
     * listener to it.
     */
    private val player: ExoPlayer = (PlayerHolder.player ?: newMeteredPlayer(application).also {
        // true: the player manages audio focus itself.
        it.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true
        )
    }).also { PlayerHolder.player = it }.apply {
        addListener(playerListener)
    }

    // Playback snapshots are persisted by a single writer coroutine; only the latest one is kept.
    private val playbackWrites = Channel<LibraryStore.PlaybackSnapshot?>(Channel.CONFLATED)
    /**
     * The checkpoint starts from the restored snapshot, so it matches what the writer holds as
     * persisted.
     */
    private var playbackCheckpoint: LibraryStore.PlaybackSnapshot? = restoredPlayback
    private var lastPositionSaveMs = SystemClock.elapsedRealtime()

    init {
        // The epoch is taken before the slow disk scan. If it has changed by the time the scan
        // ends, a new wave has started and the restored wave is dropped.
        val initialWaveEpoch = waveEpoch
        val initialState = _state.value
        viewModelScope.launch(Dispatchers.IO) {
            library.prepareDownloadLookup()
            val downloaded = downloads.entries()
            // Saved files: the known ones plus audio files found on disk, newest first, at most 400.
            val root = File(
                application.getExternalFilesDir(null) ?: application.filesDir, "alsalin_outputs"
            )
            val audioExts = setOf("mp3", "m4a", "flac", "ogg", "opus", "wav", "aac", "m3u8", "mp4", "ts")
            val files = root.walkTopDown().filter { it.isFile && it.extension.lowercase() in audioExts }
                .map { it.absolutePath to it.lastModified() }
                .sortedByDescending { it.second }.map { it.first }.toList()
            // Known paths come first and distinct() keeps the first copy, so they stay ahead of
            // scanned files. Paths that no longer exist are dropped before the limit of 400
            // applies.
            val saved = (initialState.savedFiles + files)
                .distinct().filter { File(it).isFile }.take(400)
            val statuses = downloaded.associate { it.key to SaveState.DONE }
            val bytes = downloaded.sumOf { it.totalBytes }
            val restoredPlaylists = library.playlists()
            val restoredLikes = library.likes()
            val restoredLikeKeys = versionKeys(restoredLikes)
            val restoredHistory = library.history()
            // Replace follows of combined artist names with follows of each single artist.
            library.followedArtists().filter { ArtistNames.split(it).size > 1 }.forEach { compound ->
                library.toggleFollowArtist(compound)
                ArtistNames.split(compound).forEach { artist ->
                    if (!library.isFollowing(artist)) {
                        library.toggleFollowArtist(artist)
                    }
                }
            }
            val restoredWave = library.lastWave()
                // Keep tracks from known sources and tracks that exist as local files.
                .filter { it.source in ALL_SOURCES || library.localFileFor(it) != null }
            val restoredRecentSearches = library.lastResults()
                .filter { it.source in ALL_SOURCES }
            // The scan runs on IO, but state is changed on the main thread so it cannot race with
            // UI updates.
            withContext(Dispatchers.Main.immediate) {
                _state.update { current ->
                    current.copy(
                        likes = restoredLikes,
                        likeKeys = restoredLikeKeys,
                        playlists = restoredPlaylists,
                        listeningHistory = restoredHistory,
                        // A wave started while the scan ran wins over the restored one.
                        waveCandidates = if (waveEpoch == initialWaveEpoch) restoredWave else current.waveCandidates,
                        recentSearches = restoredRecentSearches,
                        savedFiles = saved,
                        downloadEntries = downloaded,
                        saveStatuses = statuses,
                        saveBytes = bytes,
                    )
                }
            }
        }
        // These callbacks point at this ViewModel. The last one created replaces any that were set
        // before.
        PlayerHolder.next = { playNext() }
        PlayerHolder.previous = { playPrevious() }
        PlayerHolder.videoState = state
        PlayerHolder.videoQuality = { setVideoQuality(it) }
        PlayerHolder.togglePlayback = { togglePlayback() }
        PlayerHolder.setVideoForeground = { setVideoForeground(it) }
        viewModelScope.launch(Dispatchers.IO) {
            // persisted starts as the restored snapshot, so an unchanged first snapshot writes
            // nothing.
            var persisted = restoredPlayback
            for (next in playbackWrites) {
                // Skip snapshots identical to the last one written.
                if (next == persisted) continue
                when {
                    next == null -> library.clearPlayback()
                    // When only the index or position has changed, just the cursor is written
                    // instead of the whole queue.
                    persisted != null && next.queue == persisted.queue
                        && next.history == persisted.history
                        && next.shuffle == persisted.shuffle
                        && next.sourceTitle == persisted.sourceTitle ->
                        library.savePlaybackCursor(next.index, next.positionMs)
                    else -> library.savePlayback(
                        next.queue, next.index, next.positionMs, next.history,
                        next.shuffle, next.sourceTitle,
                    )
                }
                // persisted is updated only after the write, so a snapshot equal to one already
                // written is skipped.
                persisted = next
            }
        }
        // This runs last in init, after the listener is attached and the writer coroutine is
        // started.
        updatePlaybackTicker()
    }

    internal val waveCharts = ConcurrentHashMap<String, List<SongInfo>>()
    internal val nextChartRefresh = ConcurrentHashMap<String, Long>()
    /**
     * Holds up to 64 entries; the least recently used one is evicted first.
     */
    internal val bestArtworkUrls = LruCache<String, String>(64)
}
