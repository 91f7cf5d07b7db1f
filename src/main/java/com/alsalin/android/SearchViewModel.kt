/*
 * Holds the state of the music screens and owns the shared ExoPlayer, the playback queue and the
 * background jobs that feed them. Screens read one MusicUiState from _state, which is changed
 * through copy updates, and short notices go out through _messages. Playing a song goes through
 * play, which picks one of three paths: YouTube resolution, a direct startPlayback, or
 * refreshPlayback to find a working stream. The player listener then drives retries, queue advance
 * and listening statistics. Counters such as playGeneration, waveEpoch and artistGeneration are
 * captured by coroutines so that results arriving after a newer request are dropped. Playback
 * snapshots reach a single writer coroutine through a conflated channel, and onCleared writes the
 * last one directly.
 */
package com.alsalin.android

import android.app.Application
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.alsalin.core.lyrics.LyricsFetcher
import com.alsalin.core.lyrics.LyricsMatch
import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.PlaybackSelection
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipResolution
import com.alsalin.core.net.ClipSpec
import com.alsalin.core.net.VerticalClipResolver
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.DeezerMusicClient
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.source.MusicCollection
import com.alsalin.core.source.ProviderCascade
import com.alsalin.core.source.TrackGenreClient
import com.alsalin.core.source.YandexMusicClient
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.source.YouTubeOAuth
import com.alsalin.core.source.YouTubeOAuthCredentials
import com.alsalin.core.source.YouTubeTokenResult
import com.alsalin.core.source.isPreviewRecording
import com.alsalin.core.transfer.SpotifyLinkParser
import com.alsalin.core.transfer.SpotifyParseResult
import com.alsalin.core.transfer.SpotifyProfileSync
import com.alsalin.core.transfer.YandexAuthException
import com.alsalin.core.transfer.YandexMusicLibrary
import com.alsalin.core.util.LoggerHandle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import music.control.GuestVideo
import music.control.ResolvedVideo
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Overall time limit handed to MusicClient for one track search, collection search or artist
 * search.
 */
private const val SEARCH_TIMEOUT_MS = 20_000L

/**
 * Sent as User-Agent on every stream request built in startPlayback. Headers from a resolved audio
 * stream, and then the song's own downloadHeaders, are added after it and replace it if they carry
 * the same name.
 */
private const val MOBILE_BROWSER_UA =
    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/145.0.0.0 Mobile Safari/537.36"

/** Time budget for one wave row. */
private const val WAVE_BUDGET_MS = 60_000L

/** Time budget for one clip fill attempt. */
private const val CLIP_BUDGET_MS = 20_000L

/** Time budget for the first batch of a list. */
private const val FIRST_BATCH_BUDGET_MS = 25_000L

/** Sources left out of waves. */
internal val WAVE_EXCLUDED_SOURCES = setOf("QobuzMusicClient")

/** Charts we expose; RU first. */
val CHARTS = listOf(
    ChartDef("xxw-ru-charts", "Топ России", "Top Russia", "Чарт Deezer"),
    ChartDef("xxw-chart-world", "Топ мира", "Top Worldwide", "Чарт Deezer"),
    ChartDef("xxw-chart-kz", "Топ Казахстана", "Top Kazakhstan", "Чарт Deezer"),
    ChartDef("xxw-chart-usa", "Топ США", "Top USA", "Чарт Deezer"),
)

/**
 * Imported quietly by refreshReleases into the playlist with id RELEASES_ID. computeTaste leaves
 * that playlist, like the chart playlists whose ids come from CHARTS, out of the taste profile.
 */
const val RELEASES_URL =
    "https://music.yandex.ru/playlists/b54811f9-4c5c-9f92-900a-ba8979dd5216"
const val RELEASES_ID = "xxw-new-releases"
const val RELEASES_TITLE = "Новые релизы"

/** Cache lifetimes: 6 hours for charts, 12 hours for releases. */
const val CHARTS_TTL_MS = 6 * 60 * 60 * 1000L
/**
 * Both lifetimes are compared with System.currentTimeMillis() minus a playlist's lastSyncedAt, so
 * they follow the wall clock. 6 h is 21,600,000 ms and 12 h is 43,200,000 ms.
 */
const val RELEASES_TTL_MS = 12 * 60 * 60 * 1000L

/**
 * State holder for the search screen. It also owns the shared player and hands it back to
 * [PlayerHolder] when it is cleared.
 *
 * Общий UI уровня приложения: навигация, экран поиска и общий плеер.
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Outcome of parsePlaylistLink. A non-null error comes with an empty track list, and title is
     * the label shown for the import.
     */
    data class ParsedLink(
        val title: String,
        val tracks: List<SongInfo> = emptyList(),
        val error: String? = null,
    )

    data class PlaybackView(
        val track: SongInfo? = null,
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val speed: Float = 1f,
        val loop: Int = 0,
        val videoActive: Boolean = false,
        val videoUnavailable: String = "",
        val quality: String? = null,
        val progressive: Boolean = true,
    )

    /**
     * A prefetched audio stream for the next Wave track, keyed by song key. play only takes it
     * over when the key matches, the Deferred is not cancelled, and createdAt, an elapsedRealtime
     * value, is less than five minutes old.
     */
    private data class UpcomingYoutube(
        val key: String,
        val createdAt: Long,
        val stream: Deferred<YouTubeMusicClient.AudioStream?>,
    )

    data class ServerPeers(val ownPeer: String?, val peers: List<String>)

    data class MergeResult(val merged: List<SongInfo>)

    private val app = application

    // Bumped on every open/close so that late results of an older artist request are ignored.
    private var artistGeneration = 0
    private var artistHitsJob: Job? = null
    private var artistJob: Job? = null
    /**
     * Counts wave tracks skipped in a row because they failed. It resets when playback actually
     * starts, and skipBrokenWaveTrack stops skipping once it reaches 5.
     */
    private var brokenInRow = 0
    private var canvasJob: Job? = null
    private var chartsJob: Job? = null
    private var clipJob: Job? = null

    @Volatile
    private var clipResolverInstance: VerticalClipResolver? = null
    private var collectionJob: Job? = null
    /**
     * Set by each play call. It is true for YouTube Music songs, songs with preferSource and
     * explicit source choices. While true, local file lookups ask for the exact version and
     * refreshPlayback only asks the song's own source.
     */
    private var exactPlaybackVersion = false
    /**
     * Listening time of the current song in ms. observeListening adds it in slices of at most 3 s,
     * and settleListening turns it into a listen or skip record.
     */
    private var listenedMs = 0L
    /**
     * Becomes true once the current song passes its listen threshold in observeListening. It
     * decides whether settleListening records a listen or a skip.
     */
    private var listeningRecorded = false
    private var lyricsJob: Job? = null
    internal var lyricsKey: String? = null
    private var lyricsSearchJob: Job? = null
    private var pendingVideo: Deferred<ResolvedVideo?>? = null
    private var photoSyncJob: Job? = null
    /**
     * Incremented by play, clearQueue and stop. Coroutines capture it when they start and drop
     * their result when it has changed, so a slow stream, video or artwork lookup cannot touch a
     * newer track.
     */
    private var playGeneration = 0L
    private var positionJob: Job? = null
    /**
     * True only after a refresh that landed on a Qobuz stream without skipOriginal. It lets one
     * further IO error refresh again with skipOriginal, so the cascade tries other sources. play
     * and refreshPlayback clear it.
     */
    private var qobuzRefreshCanFallBack = false
    private var qualityJob: Job? = null
    /**
     * Allows one stream refresh per played song. onPlayerError sets it before retrying, and play
     * resets it.
     */
    internal var refreshAttempted = false
    private var refreshJob: Job? = null
    private var releasesJob: Job? = null
    private var sessionArtworkJob: Job? = null
    private var sourceSelectionJob: Job? = null
    /**
     * Incremented by resetWave. enrichMetadataNow compares it before and after a lookup and writes
     * metadata to waveStore only when it is unchanged, so a reset wave does not get old data back.
     */
    private var tasteEpoch = 0
    private var topUpJob: Job? = null

    /** The video being resolved ahead of time, keyed by the track it belongs to. */
    private var upcomingVideo: Pair<String, Job>? = null
    /** Pending audio-stream resolve for the next Wave track. */
    private var upcomingYoutube: UpcomingYoutube? = null
    /**
     * Together with visualTrackKey, remembers the track and lightweight mode that
     * setPlayerVisualsVisible last resolved a canvas for. Showing the player again for the same
     * track then does not resolve it twice.
     */
    private var visualLightweight = false
    private var visualTrackKey: String? = null
    /**
     * Incremented by startWave and resetWave. A wave build, its offline fallback and the restored
     * wave in init only apply while it still holds the value they captured.
     */
    internal var waveEpoch = 0
    private var waveJob: Job? = null
    private var youtubeImportJob: Job? = null
    private var youtubeOAuthJob: Job? = null

    internal val waveStore = WaveStore(application)

    private val similarArtists = SimilarArtists(application)

    internal val library = LibraryStore(application)

    internal val downloads = DownloadStore(application)

    /**
     * Recording keys that mark the queue as a wave. When it is empty, advanceQueue and
     * resumeWaveTopUp use the recording keys of _state.wave instead.
     */
    internal var waveSessionKeys: Set<String> = emptySet()
    /**
     * Key of the last wave track at which advanceQueue paused to wait for more tracks, or null.
     * play, togglePlayPause, startWave and resetWave clear it.
     */
    internal val waitingForWave = MutableStateFlow<String?>(null)
    internal val metadataClient = TrackGenreClient()
    /**
     * At most three enrichMetadataNow lookups run at once. Further callers suspend in withPermit
     * until a slot frees.
     */
    internal val metadataSlots = Semaphore(3)
    internal val downloadSlots = Semaphore(2)
    /**
     * Automatic download jobs by track key. save adds a job right after launching it, and the job
     * removes itself in its finally block. setAutoDownload(false) and a limit at or below the used
     * space cancel all of them.
     */
    internal val automaticJobs: MutableMap<String, Job> = ConcurrentHashMap()
    /**
     * elapsedRealtime of the last listening tick. observeListening measures the time since then.
     */
    private var lastListeningTick = SystemClock.elapsedRealtime()
    /**
     * Whether the app's UI is visible. Hiding it stops a paused player and cancels visual jobs.
     * Metadata enrichment on play, chart and release refreshes and YouTube playback only start
     * while it is true.
     */
    internal val foreground = MutableStateFlow(false)
    /**
     * Read once at construction, and it must stay above _state, which takes its starting values
     * from it. Kotlin runs property initializers in declaration order, so if this moved lower it
     * would still be null there and the restore would be skipped without any error.
     *
     * With no saved playback the queue starts empty at index -1, so queueIndex becomes 0.
     */
    private val restoredPlayback = library.playback()
    internal val playbackQueue = PlaybackQueue(
        restoredPlayback?.queue ?: emptyList(),
        restoredPlayback?.index ?: -1,
        restoredPlayback?.shuffle ?: false,
        restoredPlayback?.history ?: emptyList(),
    )
    /**
     * Playback position as a fraction from 0 to 1. It is kept out of _state so that ticks every
     * 100 ms do not copy the whole UI state.
     */
    private val _playerProgress = MutableStateFlow(0f)
    val playerProgress: StateFlow<Float> = _playerProgress.asStateFlow()
    internal val _state = MutableStateFlow(
        MusicUiState(
            likes = emptyList(),
            shuffle = playbackQueue.shuffle,
            queueItems = playbackQueue.items.toList(),
            // 1-based position of the current item in the queue.
            queuePosition = playbackQueue.index + 1,
            queueCount = playbackQueue.size,
            queueHistory = playbackQueue.historyItems,
            pendingPlaylistTransfers = library.pendingPlaylistTransfers(),
            player = restoredPlayback?.let { saved ->
                val song = saved.queue.getOrNull(saved.index)
                // Until the player reports a real duration, the restored song's own length is
                // used: 215 s gives 215,000 ms.
                PlayerUiState(
                    song = song,
                    positionMs = saved.positionMs,
                    durationMs = (song?.durationSeconds ?: 0L) * 1000L,
                )
            } ?: PlayerUiState(),
            listeningCount = waveStore.totalPlays(),
            autoDownload = library.autoDownload,
            keyword = library.lastKeyword,
            activeSources = supportedSources(library.activeSources),
            coefficients = waveStore.coefficients(),
            playbackSourceTitle = restoredPlayback?.sourceTitle,
            savedFiles = library.savedFiles(),
            playlists = emptyList(),
            likedKeys = emptySet(),
            history = emptyList(),
            tab = library.tab,
            wave = emptyList(),
            likedAlbums = library.likedAlbums(),
            spokenFavorites = library.spokenFavorites(),
            dislikedArtists = library.dislikedArtists(),
            downloadLimitBytes = downloads.limitBytes,
            downloadCovers = downloads.downloadCovers,
            downloadLyrics = downloads.downloadLyrics,
            downloadClips = downloads.downloadClips,
            yandexToken = library.yandexToken,
            qobuzAppId = library.qobuzAppId,
            qobuzAppSecret = library.qobuzAppSecret,
            qobuzToken = library.qobuzUserToken,
            youtubeOAuthClientId = library.youtubeOAuthClientId,
            youtubeOAuthClientSecret = library.youtubeOAuthClientSecret,
            youtubeOAuthConnected = library.youtubeOAuthRefreshToken.isNotBlank(),
            soundcloudClientId = library.soundcloudClientId,
            followedArtists = library.followedArtists(),
        )
    )
    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    /**
     * tryEmit never suspends. With no collector the message is dropped; with a collector, up to 24
     * waiting messages are buffered and any further ones are dropped.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 24)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    internal val logger: LoggerHandle = SearchViewModelLogger()

    private val playerListener = object : Player.Listener {
        // Starting playback clears the broken-track count and resumes wave top-up, while stopping
        // cancels the top-up. The ticker is restarted either way because it only runs while the
        // player plays.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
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
            // Pausing while the UI is hidden stops the player. That releases its loaded media but
            // keeps the item, and togglePlayPause prepares it again from the idle state.
            if (!playWhenReady && !foreground.value) {
                stopPausedPlayer()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            publishPlayer()
            // Listening is settled before advancing, so the statistics belong to the track that
            // just ended.
            if (playbackState == Player.STATE_ENDED) {
                settleListening()
                advanceQueue(true)
            }
        }

        // Recovery order: YouTube Music songs retry without video or re-resolve once. Podcast and
        // audiobook episodes only show a message. Other songs refresh their stream once on IO or
        // decoder-init errors, and whatever is left ends with a message and a possible wave skip.
        override fun onPlayerError(error: PlaybackException) {
            _state.update { it.copy(player = it.player.copy(isPlaying = false, isBuffering = false)) }
            logger.error("Playback failed: " + error.errorCodeName + ": " + error.message)
            val song = _state.value.player.song
            if (song != null && song.source == "YouTubeMusicClient") {
                // Read before the retry so playback resumes where it failed.
                val position = player.currentPosition.coerceAtLeast(0L)
                // The failure happened while a music video played, so the retry asks for audio
                // only.
                if (_state.value.player.youtubeVideo) {
                    refreshAttempted = true
                    resolveYoutubePlayback(song, position, allowMusicVideo = false)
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
            if (song?.source == "PodcastIndex") {
                // Both spoken-audio sources only get a fixed message here; no refresh or skip
                // follows.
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
            // Example: the first IO error on a Qobuz track refreshes it. If that refresh lands on
            // Qobuz again without skipOriginal, qobuzRefreshCanFallBack becomes true, and a second
            // IO error refreshes once more with skipOriginal true. refreshPlayback clears the flag
            // first, so a third error is not retried.
            val retryAfterQobuzRefresh = song?.source == "QobuzMusicClient"
                && refreshAttempted && qobuzRefreshCanFallBack && !exactPlaybackVersion
            if (song != null && sourceError && library.localFileFor(song, exactPlaybackVersion) == null) {
                // A file: URL is already local, so fetching a new link would not help.
                if (!(song.downloadUrl ?: "").startsWith("file:")
                    && (!refreshAttempted || retryAfterQobuzRefresh)
                ) {
                    refreshAttempted = true
                    // HTTP status if the data source rejected the response. refreshPlayback only
                    // uses it in the Qobuz failure message.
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
            // Last resort: the error code name is reported and, if the song belongs to the current
            // wave, playback moves on.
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
     *
     * ExoPlayer binds to the looper of the thread that builds it, so it has to be called from that
     * thread afterwards.
     */
    private val player: ExoPlayer = (PlayerHolder.player ?: newMeteredPlayer(application).also {
        // true: the player manages audio focus itself.
        it.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true
        )
    }).also { PlayerHolder.player = it }.apply {
        // onCleared removes this listener again, so a player kept in PlayerHolder stops calling
        // into a cleared ViewModel.
        addListener(playerListener)
    }

    // Playback snapshots are persisted by a single writer coroutine; only the latest one is kept.
    private val playbackWrites = Channel<LibraryStore.PlaybackSnapshot?>(Channel.CONFLATED)
    /**
     * Latest snapshot built by persistPlayback; checkpointPosition only refreshes its position. It
     * starts as the restored snapshot, so position checkpoints before the first play keep the
     * restored queue.
     */
    private var playbackCheckpoint: LibraryStore.PlaybackSnapshot? = restoredPlayback
    private var lastPositionSaveMs = SystemClock.elapsedRealtime()

    init {
        // Captured before the disk scan so the state update below can tell whether a wave was
        // started meanwhile.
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
            // Recursive walk below the same folder as outputDir. The extension test is
            // case-insensitive, so "MP3" counts too.
            val files = root.walkTopDown().filter { it.isFile && it.extension.lowercase() in audioExts }
                .map { it.absolutePath to it.lastModified() }
                .sortedByDescending { it.second }.map { it.first }.toList()
            // Example: known [a, b] plus disk [c, a] gives [a, b, c]. Paths whose file is gone are
            // dropped before the limit of 400 is applied.
            val saved = (initialState.savedFiles + files)
                .distinct().filter { File(it).isFile }.take(400)
            // Every registered download is marked DONE, so cards show the saved state from the
            // first frame.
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
            // The restored collections reach the state on the main thread in one update.
            withContext(Dispatchers.Main.immediate) {
                _state.update { current ->
                    current.copy(
                        likes = restoredLikes,
                        likedKeys = restoredLikeKeys,
                        playlists = restoredPlaylists,
                        history = restoredHistory,
                        // A wave started while the scan ran wins over the restored one.
                        wave = if (waveEpoch == initialWaveEpoch) restoredWave else current.wave,
                        results = restoredRecentSearches,
                        savedFiles = saved,
                        downloads = downloaded,
                        saves = statuses,
                        downloadUsedBytes = bytes,
                    )
                }
            }
        }
        // These hooks on PlayerHolder let code outside this ViewModel drive the queue, play/pause,
        // video quality and foreground state. onCleared sets each of them back to null.
        PlayerHolder.next = { playNext() }
        PlayerHolder.previous = { playPrevious() }
        PlayerHolder.videoState = state
        PlayerHolder.videoQuality = { selectVideoQuality(it) }
        PlayerHolder.togglePlayback = { togglePlayPause() }
        PlayerHolder.setVideoForeground = { setForeground(it) }
        viewModelScope.launch(Dispatchers.IO) {
            var persisted = restoredPlayback
            for (next in playbackWrites) {
                // Skip snapshots identical to the last one written.
                if (next == persisted) continue
                when {
                    next == null -> library.clearPlayback()
                    // If the queue, history, shuffle flag and title are the same, only the index
                    // and position are stored. Any other difference writes the whole snapshot, and
                    // a null snapshot clears the stored playback.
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
                persisted = next
            }
        }
        // The player may come from PlayerHolder already playing, so the ticker is started here
        // instead of waiting for the next listener call.
        updatePlaybackTicker()
    }

    /**
     * Chart tracks per source, filled by refreshWaveChart and read by the chartTracks lambda of
     * each WaveEngine.
     */
    internal val waveCharts = ConcurrentHashMap<String, List<SongInfo>>()
    /**
     * elapsedRealtime after which a source's chart may be fetched again. refreshWaveCharts reads
     * and sets it inside one synchronized block.
     */
    internal val nextChartRefresh = ConcurrentHashMap<String, Long>()
    /**
     * Maps a song key to the artwork URL last applied for it, keeping up to 256 entries.
     * When a 257th URL is added, the least recently used one is evicted.
     */
    internal val bestArtworkUrls = LruCache<String, String>(256)

    private val previousArtworkUrls = mutableSetOf<String>()
    private var autoAdvancing = false

    // Резолвер клипов создаётся лениво при первом обращении.
    internal fun clipResolver(): VerticalClipResolver =
        clipResolverInstance ?: VerticalClipResolver(
            clientConfig(),
            { library.spotifyToken.ifBlank { null } },
            Appearance.prioritizeSpotifyCanvas,
            Appearance.disableSpotifyCanvas,
            3_000L,
        ).also { clipResolverInstance = it }

    /**
     * Returns early on an unchanged value so repeated calls do not cancel jobs again. The ticker
     * is restarted in both cases because its tick rate and its state publishing depend on
     * visibility.
     */
    fun setForeground(visible: Boolean) {
        if (foreground.value == visible) return
        foreground.value = visible
        if (visible) {
            publishPlayer()
        } else {
            closeYoutubeCatalog()
            setPlayerVisualsVisible(false)
            photoSyncJob?.cancel()
            chartsJob?.cancel()
            releasesJob?.cancel()
            checkpointPosition()
            stopPausedPlayer()
        }
        updatePlaybackTicker()
    }

    private fun stopPausedPlayer() {
        val state = player.playbackState
        // Only a paused player that still holds ready or buffering media is stopped. Idle and
        // ended players are left alone.
        if (!player.playWhenReady && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
            player.stop()
        }
    }

    private fun updatePlaybackTicker() {
        // Пока таймер работает, закрываем текущий фрагмент прослушивания, прежде чем перезапустить его.
        if (positionJob?.isActive == true) observeListening(true)
        positionJob?.cancel(); positionJob = null
        if (!player.isPlaying) return
        lastListeningTick = SystemClock.elapsedRealtime()
        val visible = foreground.value
        // visible is captured once. setForeground restarts the ticker whenever visibility changes,
        // so the captured value stays current.
        positionJob = viewModelScope.launch {
            while (isActive && player.isPlaying) {
                if (visible) publishPlayer()
                observeListening()
                // Позицию сохраняем не чаще раза в 3 секунды.
                val now = SystemClock.elapsedRealtime()
                if (now - lastPositionSaveMs >= 3_000) checkpointPosition()
                // Частые тики нужны, только пока прогресс виден на экране.
                delay(
                    if (!visible || _playerProgress.subscriptionCount.value == 0) 1_000L
                    else if (Appearance.lightweight) 250L else 100L,
                )
            }
        }
    }

    /**
     * forcePosition makes the state position follow a seek at once. Otherwise the position is only
     * refreshed as the rule below allows.
     */
    private fun publishPlayer(forcePosition: Boolean = false) {
        if (player.mediaItemCount == 0) return
        val old = _state.value.player
        val currentSong = player.currentMediaItem?.mediaId
        // The player can still hold the previous item while a new song resolves, and that item's
        // state must not be written onto the new song.
        if (currentSong != old.song?.key()) return
        // The player reports 0 or less until it knows the duration, so the last published duration
        // is kept until then.
        val duration = player.duration.takeIf { it > 0 } ?: old.durationMs
        val position = player.currentPosition.coerceAtLeast(0L)
        val playing = player.isPlaying
        val buffering = player.playbackState == Player.STATE_BUFFERING
        // Example: 30,000 ms into a 120,000 ms track gives 0.25.
        _playerProgress.value = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        // Во время воспроизведения позиция в состоянии обновляется только по запросу или,
        // если длительность неизвестна, раз в секунду; прогресс идёт через _playerProgress.
        val positionChanged = position != old.positionMs && (
            forcePosition || !playing ||
                duration <= 0 && position / 1_000L != old.positionMs / 1_000L
            )
        // Nothing the UI shows has changed, so the state is not copied.
        if (old.isPlaying == playing && old.isBuffering == buffering &&
            old.durationMs == duration && !positionChanged
        ) return
        _state.update {
            it.copy(
                player = it.player.copy(
                    isPlaying = playing,
                    isBuffering = buffering,
                    positionMs = position,
                    durationMs = duration,
                ),
            )
        }
    }

    fun createPlaylist(name: String) {
        // Names are trimmed and cut to 100 characters. ifBlank { return } leaves the whole
        // function, so a blank name creates nothing.
        val clean = name.trim().take(100).ifBlank { return }
        val next = library.playlists() + MusicPlaylist(UUID.randomUUID().toString(), clean)
        updatePlaylists(next)
    }

    fun renamePlaylist(id: String, name: String) {
        val clean = name.trim().take(100).ifBlank { return }
        // Imported playlists keep their names.
        updatePlaylists(library.playlists().map { if (it.id == id && !it.imported) it.copy(name = clean) else it })
    }

    fun deletePlaylist(id: String) {
        updatePlaylists(library.playlists().filterNot { it.id == id })
        // Незавершённые переносы удалённого плейлиста больше не нужны.
        if (_state.value.pendingPlaylistTransfers.any { it.playlistId == id }) {
            updatePendingTransfer(id, null)
        }
    }

    /**
     * Saves a copy of a non-empty playlist under a new id and the same name. The source playlist
     * stays as it is.
     */
    fun addWavePlaylist(id: String) {
        val all = library.playlists()
        val source = all.firstOrNull { it.id == id && it.tracks.isNotEmpty() } ?: return
        // Фиксируем текущий состав как обычный сохранённый плейлист.
        val copy = MusicPlaylist(UUID.randomUUID().toString(), source.name, source.tracks)
        updatePlaylists(all + copy)
        _messages.tryEmit("«${source.name}» добавлен в плейлисты")
    }

    fun copyPlaylist(id: String) {
        val original = library.playlists().firstOrNull { it.id == id } ?: return
        updatePlaylists(
            library.playlists() + original.copy(
                UUID.randomUUID().toString(),
                "${original.name} · копия",
                original.tracks,
                null,
                null,
            ),
        )
    }

    fun addToPlaylist(id: String, song: SongInfo) {
        val all = library.playlists()
        val current = all.firstOrNull { it.id == id && !it.imported } ?: return
        // groupSourceVersions folds the song into an existing track when both are the same
        // recording. An unchanged list means the song was already there. An unchanged size means
        // it became an alternative of an existing track: that is saved, but not counted as a
        // playlist add and not enriched.
        val tracks = groupSourceVersions(current.tracks + song)
        if (tracks == current.tracks) {
            _messages.tryEmit("Уже в плейлисте")
            return
        }
        updatePlaylists(all.map { if (it.id == id) it.copy(tracks = tracks) else it })
        if (tracks.size == current.tracks.size) return
        waveStore.recordPlaylistAdd(song)
        enrichMetadata(song)
    }

    fun removeFromPlaylist(id: String, key: String) {
        updatePlaylists(library.playlists().map { if (it.id == id && !it.imported) it.copy(tracks = it.tracks.filterNot { track -> track.key() == key }) else it })
    }

    /**
     * direction is an index offset, usually -1 or 1. A move past either end changes nothing: index
     * 0 with direction -1 gives target -1, which is outside the list.
     */
    fun moveInPlaylist(id: String, key: String, direction: Int) {
        updatePlaylists(
            library.playlists().map {
                if (it.id != id || it.imported) return@map it
                val moved = it.tracks.toMutableList()
                val index = moved.indexOfFirst { track -> track.key() == key }
                val target = index + direction
                if (index >= 0 && target in moved.indices) Collections.swap(moved, index, target)
                it.copy(tracks = moved)
            },
        )
    }

    /**
     * Every playlist change comes through here. It persists first and then publishes, so the state
     * shows what the library stores.
     */
    internal fun updatePlaylists(items: List<MusicPlaylist>) {
        library.savePlaylists(items)
        _state.update { it.copy(playlists = items) }
    }

    internal suspend fun captureCloudLibrary(account: String): CloudCapture {
        val capture = withContext(Dispatchers.IO) { library.captureCloudLibrary(account) }
        // The local likes and playlists are re-read and published after the capture.
        publishCloudLibrary()
        return capture
    }

    internal suspend fun applyCloudLibrary(
        account: String,
        sent: CloudCapture,
        items: JsonObject,
        revision: Long,
    ) {
        val applied = withContext(Dispatchers.IO) {
            library.applyCloudLibrary(account, sent, items, revision)
        }
        // Only a successful apply changed local data, so only then are the collections re-read.
        if (applied) publishCloudLibrary()
    }

    /**
     * Reads playlists, likes and liked albums from the library. It rebuilds likedKeys so that
     * every source version of a liked song counts as liked.
     */
    private fun publishCloudLibrary() {
        val liked = library.likes()
        _state.update {
            it.copy(
                playlists = library.playlists(),
                likes = liked,
                likedKeys = versionKeys(liked),
                likedAlbums = library.likedAlbums(),
            )
        }
    }

    fun toggleShuffle() {
        // Flips the flag held in state, which publishQueue keeps equal to the queue's own shuffle
        // flag, and then persists the new order.
        playbackQueue.setShuffle(!_state.value.shuffle)
        publishQueue()
        persistPlayback()
    }

    fun toggleRepeat() {
        _state.update { it.copy(repeatOne = !it.repeatOne) }
    }

    fun cycleSpeed() {
        // Cycles 1 → 1.25 → 1.5 → 1. Any other stored speed goes back to 1.
        val speed = when (_state.value.playbackSpeed) {
            1f -> 1.25f
            1.25f -> 1.5f
            else -> 1f
        }
        player.setPlaybackSpeed(speed)
        _state.update { it.copy(playbackSpeed = speed) }
    }

    private val outputDir: File
        get() {
            val context = getApplication<Application>()
            // getExternalFilesDir returns null when external storage is not available, so internal
            // files are used instead. init scans the same folder for saved audio.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            return File(base, "alsalin_outputs")
        }

    internal fun clientConfig(): MusicClientConfig {
        // Only non-blank settings go into the overrides. The config is built anew on each call, so
        // changed credentials apply to the next client created.
        val overrides = buildMap {
            library.yandexToken?.let { if (it.isNotBlank()) put("yandex_token", it) }
            library.qobuzAppId?.let { if (it.isNotBlank()) put("qobuz_app_id", it) }
            library.qobuzAppSecret?.let { if (it.isNotBlank()) put("qobuz_app_secret", it) }
            library.qobuzUserToken?.let { if (it.isNotBlank()) put("user_auth_token", it) }
            library.soundcloudClientId?.let { if (it.isNotBlank()) put("client_id", it) }
            library.youtubeOAuthClientId?.let { if (it.isNotBlank()) put("youtube_oauth_client_id", it) }
            library.youtubeOAuthClientSecret?.let { if (it.isNotBlank()) put("youtube_oauth_client_secret", it) }
            library.youtubeOAuthRefreshToken?.let { if (it.isNotBlank()) put("youtube_oauth_refresh_token", it) }
        }
        return MusicClientConfig(
            maxRetries = 30,
            workDir = outputDir.absolutePath,
            logger = logger,
            sourceOverrides = overrides,
        )
    }

    private fun buildClient(sources: Set<String>): MusicClient {
        return MusicClient(sources.toList(), clientConfig())
    }

    // Scores each song by keyword hits in title and artist; exact and partial title matches rank higher.
    private fun Iterable<SongInfo>.rankedFor(keyword: String): List<SongInfo> {
        // Example: keyword "night drive" against the title "Night Drive" scores 2 × 2 for the two
        // words, +6 for the exact title and +2 because the title contains the query, 12 in all. On
        // equal scores, songs with an artist come first; sortedWith is stable, so the incoming
        // order is kept otherwise.
        val query = keyword.trim().lowercase()
        val tokens = query.split(' ').filter { it.isNotBlank() }
        return map { song ->
            val title = song.songName.orEmpty().lowercase()
            val artist = song.singers.orEmpty().lowercase()
            val haystack = "$title $artist"
            var score = tokens.count { haystack.contains(it) } * 2
            if (query.isNotEmpty() && title == query) score += 6
            if (query.isNotEmpty() && title.contains(query)) score += 2
            song to score
        }.sortedWith(
            compareByDescending<Pair<SongInfo, Int>> { it.second }
                .thenByDescending { !it.first.singers.isNullOrBlank() },
        ).map { it.first }
    }

    fun onKeywordChange(value: String) {
        _state.update { it.copy(keyword = value) }
    }

    fun setSearchArtistOnly(value: Boolean) {
        // Artist-only search only applies to tracks, so turning it on switches the search kind.
        if (value) setSearchKind(SearchKind.TRACKS)
        _state.update { it.copy(searchArtistOnly = value) }
    }

    private fun searchHint(keyword: String, sources: Set<String>): String? {
        // Returns no hint unless the keyword looks typed in the wrong keyboard layout and cookie
        // files exist for the sources. The text then depends on whether all of those files are
        // empty.
        if (!looksLikeBadKeyboardLayout(keyword)) return null
        val files = loadCookiesFiles(sources).ifEmpty { return null }
        return if (files.all { it.entries.isEmpty() }) {
            "Запрос похож на неверную раскладку, а cookies для источника пустые. Если вы выбрали именно этот источник, авторизуйтесь в настройках; иначе введите запрос на русском."
        } else {
            "Запрос похож на неверную раскладку. Попробуйте ввести его на русском — источники обычно ищут по русским названиям."
        }
    }

    /** Уход с поиска по словам прерывает идущий поиск песни. */
    fun setSearchKind(kind: SearchKind) {
        // Leaving lyrics search cancels that job. isSearching is cleared here because the
        // cancelled job does not clear it itself.
        val resetLyrics = kind != SearchKind.LYRICS && lyricsSearchJob?.isActive == true
        if (resetLyrics) lyricsSearchJob?.cancel()
        _state.update { it.copy(
            searchKind = kind, lyricMatches = emptyList(),
            openCollection = null, collectionTracks = emptyList(),
            isSearching = if (resetLyrics) false else it.isSearching, error = null
        ) }
    }

    private fun searchByLyrics(phrase: String) {
        library.setLastKeyword(phrase); library.pushHistory(phrase)
        _state.update { it.copy(
            isSearching = true, results = emptyList(),
            progressText = "Ищу песню по словам…", progressCompleted = 0, progressTotal = 0,
            history = library.history(), error = null
        ) }
        // From here on, the search job owns isSearching and the results.
        lyricsSearchJob = viewModelScope.launch { runLyricsSearch(phrase) }
    }

    fun searchLyricsMatch(match: LyricsMatch) {
        setSearchKind(SearchKind.TRACKS)
        // Turns a lyrics hit into a normal track search for "title artist".
        searchKeyword("${match.title} ${match.artist}")
    }

    private fun searchCollections(keyword: String) {
        val albumSearch = _state.value.searchKind == SearchKind.ALBUMS
        val kind = if (albumSearch) CollectionKind.ALBUM else CollectionKind.PLAYLIST
        val what = if (kind == CollectionKind.ALBUM) "альбомы" else "плейлисты"
        library.setLastKeyword(keyword); library.pushHistory(keyword)
        _state.update { it.copy(
            isSearching = true, collections = emptyList(), openCollection = null,
            collectionTracks = emptyList(), progressText = "Ищу $what…",
            progressCompleted = 0, progressTotal = 0,
            history = library.history(),
            tab = FeedTab.SEARCH, error = null
        ) }
        viewModelScope.launch {
            val sources = _state.value.activeSources
            val client = buildClient(sources)
            // score counts keyword words found in the title and owner, 2 points each, plus 3 when
            // the title contains the whole keyword. For example, "rock hits" against the title
            // "Rock Hits 2000" scores 4 + 3 = 7.
            val words = keyword.lowercase().split(' ').filter { it.isNotBlank() }
            // топ-скор — первым
            fun score(c: MusicCollection): Int {
                val hay = "${c.title} ${c.owner ?: ""}".lowercase()
                val wordHits = words.count { it in hay }
                val titleBonus = if (c.title.lowercase().contains(keyword.lowercase())) 3 else 0
                return wordHits * 2 + titleBonus
            }
            try {
                // Partial results are merged and re-sorted as each source answers. Duplicates are
                // only removed in the final merge below.
                val results = client.searchCollections(keyword, kind, SEARCH_TIMEOUT_MS) { source, found ->
                    if (found.isNotEmpty()) _state.update { s ->
                        val all = (s.collections + found).sortedByDescending(::score)
                        s.copy(collections = all, progressText = "${source.removeSuffix("MusicClient")}: +${found.size}")
                    }
                }
                // The final list keeps the first of each source-and-id pair and replaces what
                // streamed in.
                val merged = results.values.flatten().distinctBy { it.source to it.id }
                    .sortedByDescending(::score)
                _state.update { it.copy(
                    isSearching = false, collections = merged,
                    progressText = if (merged.isEmpty()) "Ничего не найдено" else "Найдено: ${merged.size}",
                    error = if (merged.isEmpty()) "Среди включённых источников нет подходящих $what. Альбомы и плейлисты ищут Deezer и SoundCloud." else null
                ) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                _state.update { it.copy(isSearching = false, error = error.message ?: "Поиск не удался") }
            } finally {
                withContext(Dispatchers.IO) { client.close() }
            }
        }
    }

    // Открывает локальный плейлист как коллекцию волны: треки уже известны, загружать их не нужно.
    fun openWavePlaylist(playlist: MusicPlaylist, title: String) {
        // Cancels a pending remote load so it cannot overwrite these local tracks.
        if (playlist.tracks.isEmpty()) return
        collectionJob?.cancel()
        _state.update { state ->
            state.copy(
                openCollection = MusicCollection(
                    source = "Волна",
                    kind = CollectionKind.PLAYLIST,
                    id = playlist.id,
                    title = title,
                    coverUrl = playlist.tracks.first().coverUrl,
                    trackCount = playlist.tracks.size,
                ),
                collectionTracks = playlist.tracks,
                isCollectionLoading = false,
                error = null,
            )
        }
    }

    fun openCollection(collection: MusicCollection) {
        collectionJob?.cancel()
        _state.update {
            it.copy(
                openCollection = collection,
                collectionTracks = emptyList(),
                isCollectionLoading = true,
                error = null,
            )
        }
        collectionJob = viewModelScope.launch {
            val client = buildClient(setOf(collection.source))
            try {
                val tracks = client.collectionTracks(collection)
                // A job cancelled during the load stops here instead of publishing.
                ensureActive()
                // Another collection may have been opened meanwhile; in that case its state is
                // left alone.
                _state.update { current ->
                    if (current.openCollection != collection) return@update current
                    current.copy(
                        collectionTracks = tracks,
                        isCollectionLoading = false,
                        error = if (tracks.isEmpty()) "Не удалось загрузить треки" else null,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ensureActive()
                _state.update { current ->
                    if (current.openCollection != collection) return@update current
                    current.copy(isCollectionLoading = false, error = error.message ?: "Не удалось загрузить треки")
                }
            } finally {
                // NonCancellable lets the client close on IO even when the job was cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    closeCollectionClient(client)
                }
            }
        }
    }

    fun toggleBookLike(book: ArchiveAudiobooks.Book) {
        val favorites = _state.value.spokenFavorites
        val withoutBook = favorites.books.filterNot { it.id == book.id }
        // An unchanged size means the book was not a favourite yet, so it is added at the front.
        // Otherwise the filtered list, without the book, is saved.
        val books = if (withoutBook.size == favorites.books.size) listOf(book) + withoutBook else withoutBook
        saveSpokenFavorites(favorites.copy(books = books))
    }

    fun togglePodcastLike(show: PodcastIndex.Show) {
        val favorites = _state.value.spokenFavorites
        val withoutShow = favorites.podcasts.filterNot { it.feedUrl == show.feedUrl }
        val podcasts = if (withoutShow.size == favorites.podcasts.size) listOf(show) + withoutShow else withoutShow
        saveSpokenFavorites(favorites.copy(podcasts = podcasts))
    }

    private fun saveSpokenFavorites(favorites: SpokenFavorites) {
        library.saveSpokenFavorites(favorites)
        _state.update { it.copy(spokenFavorites = favorites) }
    }

    fun toggleAlbumLike(album: MusicCollection) {
        val albums = library.toggleAlbumLike(album)
        _state.update { it.copy(likedAlbums = albums) }
    }

    fun closeCollection() {
        collectionJob?.cancel()
        _state.update {
            it.copy(
                openCollection = null,
                collectionTracks = emptyList(),
                isCollectionLoading = false,
                error = null,
            )
        }
    }

    /** Сохранить открытый альбом/плейлист как локальный плейлист приложения. */
    fun saveCollectionAsPlaylist() {
        val collection = _state.value.openCollection ?: return
        val tracks = _state.value.collectionTracks.takeIf { it.isNotEmpty() } ?: return
        val title = collection.owner?.takeIf { it.isNotBlank() }?.let { "$it — ${collection.title}" } ?: collection.title
        updatePlaylists(
            library.playlists() + MusicPlaylist(
                id = UUID.randomUUID().toString(),
                name = title.take(100),
            ).copy(tracks = tracks)
        )
        _messages.tryEmit("Плейлист сохранён: ${tracks.size}")
    }

    fun setTab(tab: FeedTab) {
        library.setTab(tab)
        _state.update { it.copy(tab = tab) }
    }

    fun toggleSource(source: String) {
        if (source !in ALL_SOURCES) return
        _state.update { current ->
            val next = if (source in current.activeSources) current.activeSources - source else current.activeSources + source
            // The last active source cannot be turned off. Toggling A when only {A} is active
            // gives an empty set, which falls back to {A}.
            val activeSources = next.ifEmpty { setOf(source) }
            library.setActiveSources(activeSources)
            current.copy(activeSources = activeSources)
        }
    }

    fun selectRecommendedSources() {
        library.setActiveSources(DEFAULT_SELECTION)
        _state.update { it.copy(activeSources = DEFAULT_SELECTION) }
    }

    fun selectOnlySource(source: String) {
        if (source !in ALL_SOURCES) return
        library.setActiveSources(setOf(source))
        _state.update { it.copy(activeSources = setOf(source)) }
    }

    fun selectAllSources() {
        val all = ALL_SOURCES
        library.setActiveSources(all)
        _state.update { it.copy(activeSources = all) }
    }

    fun searchKeyword(keyword: String) {
        _state.update { it.copy(keyword = keyword) }
        search()
    }

    fun openYoutubeCatalog(query: String) {
        if (query.isBlank()) return
        library.pushHistory(query)
        // Current playback is paused while the catalog is open.
        player.pause()
        _state.update { it.copy(youtubeCatalog = query, history = library.history()) }
    }

    fun closeYoutubeCatalog() {
        _state.update { it.copy(youtubeCatalog = null) }
    }

    fun dismissYoutubeImport() {
        _state.update { it.copy(youtubeImport = null) }
    }

    // Takes the first word of the text that is a YouTube link and resolves it into a song card.
    fun importYoutubeTrack(text: String) {
        val link = text.split(Regex("\\s+")).firstOrNull { YouTubeMusicClient.videoId(it) != null }
        if (link == null) {
            _state.update {
                it.copy(
                    error = "Нужна ссылка на отдельный трек YouTube Music или YouTube",
                    tab = FeedTab.SEARCH
                )
            }
            return
        }
        youtubeImportJob?.cancel()
        youtubeImportJob = viewModelScope.launch {
            val client = YouTubeMusicClient(clientConfig())
            try {
                // A null result is turned into an exception so it reaches the same error message
                // as a network failure.
                val song = client.resolve(link) ?: throw IOException()
                _state.update {
                    it.copy(
                        youtubeImport = song,
                        error = null
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        error = "Не удалось получить карточку YouTube. Проверьте сеть и доступность видео.",
                        tab = FeedTab.SEARCH
                    )
                }
            } finally {
                withContext(NonCancellable + Dispatchers.IO) { client.close() }
            }
        }
    }

    fun search() {
        val keyword = _state.value.keyword.trim()
        // A blank keyword or a running search does nothing. The checks below pick, in order,
        // lyrics search, import of a YouTube link, album or playlist search, and otherwise a track
        // search.
        if (keyword.isEmpty() || _state.value.isSearching) return

        if (_state.value.searchKind == SearchKind.LYRICS) {
            searchByLyrics(keyword)
            return
        }

        if (YouTubeMusicClient.videoId(keyword) != null) {
            importYoutubeTrack(keyword)
            return
        }

        if (_state.value.searchKind.isCollection) {
            searchCollections(keyword)
            return
        }

        library.setLastKeyword(keyword)
        library.pushHistory(keyword)
        // Artist hits are searched in parallel with the track search.
        loadArtistHits(keyword)
        _state.update {
            it.copy(
                isSearching = true,
                progressText =
                    "Готовлю источники: ${it.activeSources.size}…",
                progressCompleted = 0,
                progressTotal = 0,
                results = emptyList(),
                history = library.history(),
                tab = FeedTab.SEARCH,
                error = null,
            )
        }

        viewModelScope.launch {
            // Ranks and groups everything streamed so far; the map is locked while it is read.
            fun snapshot(streamed: Map<String, SongInfo>, keyword: String): List<SongInfo> = synchronized(streamed) {
                groupSourceVersions(streamed.values.rankedFor(keyword))
            }
            val sources = _state.value.activeSources
            val allowPreviews = allowsPreviews(sources)
            val client = buildClient(sources)
            val progress = SearchProgressListener(this@SearchViewModel)
            // The callback may run on other threads. synchronizedMap locks on the map itself,
            // which is also the object that snapshot synchronizes on.
            val streamed = Collections.synchronizedMap(linkedMapOf<String, SongInfo>())
            try {
                val bySource = client.search(
                    keyword,
                    progress,
                    SEARCH_TIMEOUT_MS,
                    _state.value.searchArtistOnly,
                ) { source, songs ->
                    val accepted = songs.filter { song ->
                        isPlayable(song, allowPreviews) && matchesQuery(song, keyword)
                    }
                    // put returns null only for a new key, so songs that already streamed in are
                    // not counted in the "+N" progress.
                    val added = accepted.filter { song -> streamed.put(key(song), song) == null }
                    if (added.isNotEmpty()) {
                        _state.update {
                            it.copy(results = snapshot(streamed, keyword), progressText = "${source.removeSuffix("MusicClient")}: +${added.size}")
                        }
                    }
                }

                val flat = withContext(Dispatchers.Default) {
                    // The final list is rebuilt from the complete per-source results, not from the
                    // streamed map.
                    flatResults(bySource, keyword, allowPreviews)
                }
                if (flat.isNotEmpty()) {
                    // Non-empty results are stored through SaveResults on IO before the state is
                    // finalized.
                    withContext(Dispatchers.IO) { SaveResults(this@SearchViewModel, flat)() }
                }
                // Widening is offered only for an empty result while some recommended source is
                // still inactive.
                _state.update {
                    it.copy(
                        isSearching = false,
                        results = flat,
                        progressText = if (flat.isEmpty()) "Нет доступных треков" else "Треков готово: ${flat.size}",
                        error = if (flat.isEmpty()) searchHint(keyword, sources) ?: emptyResultHint(sources) else null,
                        canWiden = flat.isEmpty() && (RECOMMENDED_SOURCES - sources).isNotEmpty()
                    )
                }
                if (flat.isNotEmpty()) {
                    _messages.tryEmit("Готово треков: ${flat.size}")
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // On failure, the songs streamed so far stay as results.
                _state.update {
                    it.copy(
                        isSearching = false,
                        results = snapshot(streamed, keyword),
                        error = cause.message ?: "Поиск не удался"
                    )
                }
            } finally {
                withContext(Dispatchers.IO) { client.close() }
            }
        }
    }

    private fun emptyResultHint(sources: Set<String>): String {
        val names = sources.map { it.removeSuffix("MusicClient") }.sorted()
        return if (names.size == 1) {
            "${names.first()} не дал рабочей ссылки на этот запрос. Попробуйте другое написание или включите ещё источники."
        } else {
            "Ни один из источников (${names.size}) не дал рабочей ссылки — попробуйте другой запрос."
        }
    }

    fun startWave() {
        // A running build is not restarted.
        if (waveJob?.isActive == true) return
        waitingForWave.value = null
        waveSessionKeys = emptySet()
        // A new epoch makes the results of an older build, a running top-up and the wave restored
        // in init stale.
        waveEpoch++
        val epoch = waveEpoch
        topUpJob?.cancel()
        topUpJob = null
        _state.update {
            it.copy(
                progressText = "Волна: собираем профиль",
                error = null,
                isWaveLoading = true,
            )
        }
        waveJob = viewModelScope.launch {
            try {
                val (seeds, profile) = computeTaste()
                _state.update { it.copy(progressText = "Волна: уточняем вкус") }
                val engine = waveEngine()
                val recent = _state.value.wave.map { Wave.recordingKey(it) }.toSet()
                // The build runs in its own scope so it can be torn down when the timeout hits.
                val buildScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                val buildJob = buildScope.async {
                    // The engine reports its progress through the status line itself.
                    buildWave(engine, profile, this@SearchViewModel, recent, seeds)
                }
                // After 25 s the build is abandoned. The finally block cancels the build and its
                // scope whether or not it finished, and a null result becomes the timeout error
                // below.
                val build = try {
                    withTimeoutOrNull(25_000L) { buildJob.await() }
                } finally {
                    buildJob.cancel()
                    buildScope.cancel()
                }
                if (build == null) {
                    // The current progress text goes into the message, so the user sees which step
                    // ran out of time.
                    throw WaveUnavailable(
                        "Подбор не уложился в отведённое время (${_state.value.progressText}). Проверьте соединение и попробуйте ещё раз."
                    )
                }
                // A newer wave has started meanwhile; drop this result.
                if (epoch != waveEpoch) return@launch
                // Disliked artists are removed before the emptiness check, so a build made only of
                // disliked artists counts as empty.
                val tracks = build.tracks.filterNot { hasDislikedArtist(it) }
                if (tracks.isEmpty()) {
                    throw WaveUnavailable("Источники не дали треков. Попробуйте ещё раз.")
                }
                _state.update { state ->
                    state.copy(
                        progressText = "Волна готова: ${tracks.size}",
                        error = null,
                        wave = tracks.filterNot { hasDislikedArtist(it) },
                        coefficients = waveStore.coefficients(),
                    )
                }
                // A null source title leaves the wave queue without a playback source label.
                startQueue(_state.value.wave, 0, null)
                withContext(Dispatchers.IO) {
                    library.saveWave(tracks)
                }
                launchWaveTopUp(epoch, profile)
                // Seeds are stored on IO without holding up playback.
                viewModelScope.launch(Dispatchers.IO) {
                    waveStore.saveSeeds(seeds)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (error: Exception) {
                // A newer wave owns the state, so this failure is ignored.
                if (epoch != waveEpoch) return@launch
                // Sources failed: fall back to an offline selection.
                val fallback = withContext(Dispatchers.IO) {
                    fallbackWave()
                }.filterNot { hasDislikedArtist(it) }
                if (fallback.isEmpty()) {
                    _state.update { it.copy(error = error.message ?: "Не удалось собрать волну") }
                    _messages.tryEmit("Волна: ${error.message ?: "проверьте соединение"}")
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    library.saveWave(fallback)
                }
                _state.update { state ->
                    state.copy(
                        progressText = "Волна: офлайн-подбор",
                        error = null,
                        wave = fallback.filterNot { hasDislikedArtist(it) },
                    )
                }
                _messages.tryEmit("Источники недоступны — включили офлайн-подбор: ${fallback.size}")
                startQueue(_state.value.wave, 0, null)
                // In the offline path the session keys are set here, so advanceQueue recognises
                // these tracks as wave tracks.
                waveSessionKeys = _state.value.wave.mapTo(HashSet()) { Wave.recordingKey(it) }
                launchWaveTopUp(epoch, null)
            } finally {
                // Only the current build clears the loading flag, so an old build cannot hide the
                // loading indicator of a newer one.
                if (epoch == waveEpoch) {
                    _state.update { it.copy(isWaveLoading = false) }
                }
            }
        }
    }

    internal suspend fun fallbackWave(): List<SongInfo> {
        val (owned, profile) = computeTaste()
        // Artists with a positive weight in the profile.
        val artists = profile.artists.filterValues { it > 0 }.keys
        val approved = owned.map { Wave.recordingKey(it) }.toSet()
        // Candidates come only from the current wave. They must have no disliked artist, a known
        // source and no local file, and must be owned or by a weighted artist.
        val candidates = _state.value.wave.filter { s ->
            !hasDislikedArtist(s) &&
                s.source in ALL_SOURCES &&
                library.localFileFor(s) == null &&
                (Wave.recordingKey(s) in approved || Wave.matchesAnyArtist(s.singers, artists))
        }
        return Wave.rank(
            candidates, profile.genres, profile.artists, profile.history,
            penalties = profile.penalties, tagAffinity = profile.tagAffinity, likedKeys = profile.likedKeys,
        )
    }

    internal suspend fun computeTaste(): Pair<List<SongInfo>, TasteProfile> {
        // Reads playlists, downloads and likes on IO and builds the profile on Default. The first
        // element returned is the tracks of the user's own playlists, which startWave uses as
        // seeds.
        val (saved, libraryTracks, likesSnapshot) = withContext(Dispatchers.IO) {
            // Треки из собственных плейлистов, без новинок и чартов.
            val shared = setOf(RELEASES_ID) + CHARTS.map(ChartDef::id)
            val savedTracks = library.playlists()
                .filter { it.id !in shared }
                .flatMap { it.tracks }
            Triple(savedTracks, library.downloaded(), library.likes())
        }
        return withContext(Dispatchers.Default) { buildTasteProfile(likesSnapshot, saved, libraryTracks) }
    }

    private fun resumeWaveTopUp() {
        // Nothing is started while a top-up or a build runs.
        if (
            topUpJob?.isActive == true ||
            waveJob?.isActive == true
        ) return
        val waveKeys = waveSessionKeys.ifEmpty { _state.value.wave.mapTo(HashSet(), Wave::recordingKey) }
        // Only a queue that contains at least one wave track is topped up.
        if (waveKeys.isEmpty() || playbackQueue.items.none { Wave.recordingKey(it) in waveKeys }) return
        waveSessionKeys = waveKeys
        launchWaveTopUp(waveEpoch, null)
    }

    private fun refreshWaveCharts(sources: Set<String>, config: MusicClientConfig) {
        sources.forEach { source ->
            val now = SystemClock.elapsedRealtime()
            // The check and the update of the next refresh time share one lock, so two calls
            // within five minutes launch a single fetch. After a call at time t, the next fetch is
            // allowed from t + 300,000 ms.
            synchronized(nextChartRefresh) {
                // Чарт источника обновляется не чаще раза в пять минут.
                if ((nextChartRefresh[source] ?: 0L) <= now) {
                    nextChartRefresh[source] = now + 300_000L
                    viewModelScope.launch(Dispatchers.IO) {
                        refreshWaveChart(source, config)
                    }
                }
            }
        }
    }

    internal fun waveEngine(quiet: Boolean = false): WaveEngine {
        // Без исключённых для волны источников; если ничего не осталось — рекомендуемые.
        val sources = (supportedSources(_state.value.activeSources) - WAVE_EXCLUDED_SOURCES)
            .ifEmpty { RECOMMENDED_SOURCES - WAVE_EXCLUDED_SOURCES }
        val config = clientConfig()
        // Charts are only refreshed for sources the user turned on. If every active source is
        // excluded from waves, sources falls back to recommended ones and chartSources ends up
        // empty.
        val chartSources = sources.intersect(supportedSources(_state.value.activeSources))
        refreshWaveCharts(chartSources, config)
        // accept keeps tracks that pass the dislike and playability checks and either come from an
        // engine source or have a local file: URL. quiet keeps background batches from rewriting
        // the status line.
        return WaveEngine(
            config = config,
            sources = sources,
            accept = { candidate ->
                !hasDislikedArtist(candidate) &&
                    isPlayable(candidate, allowsPreviews(sources)) && (
                    candidate.source in sources ||
                        candidate.downloadUrl?.startsWith("file:") == true
                    )
            },
            enrich = { enrichMetadataNow(it) },
            report = { text ->
                if (!quiet) {
                    _state.update { it.copy(progressText = text) }
                }
            },
            similar = similarArtists,
            chartTracks = { chartSources.flatMap { waveCharts[it].orEmpty() } },
        )
    }

    private fun launchWaveTopUp(epoch: Int, profile: TasteProfile?) {
        topUpJob?.cancel()
        topUpJob = viewModelScope.launch {
            // The extension with the scope receiver builds its own quiet engine for each batch.
            launchWaveTopUp(epoch, this@SearchViewModel, profile)
        }
    }

    fun resumeWave() {
        val tracks = _state.value.wave
        // An empty wave is built first; otherwise the existing wave plays from its first track.
        if (tracks.isEmpty()) startWave()
        else startQueue(tracks, 0, null)
    }

    private fun playbackSourceTitle(): String? {
        val current = _state.value
        // An open collection names the queue; otherwise the current tab decides the label.
        current.openCollection?.title?.let { return it }
        return when (current.tab) {
            FeedTab.ARTISTS -> if (current.artistFeed != null) {
                "Популярные треки артиста"
            } else {
                "Сейчас звучит"
            }

            FeedTab.LIKES -> "Мне нравится"
            else -> "Сейчас звучит"
        }
    }

    /**
     * The queue receives the index as given, while the song to play is picked with the index
     * clamped to the list. An index past the end therefore plays the last song.
     */
    private fun startQueue(songs: List<SongInfo>, index: Int, sourceTitle: String? = playbackSourceTitle()) {
        // Empty lists are ignored.
        if (songs.isEmpty()) return
        _state.update {
            it.copy(
                playbackSourceTitle = sourceTitle,
            )
        }
        playbackQueue.setQueue(songs, index)
        publishQueue()
        play(songs[index.coerceIn(0, songs.lastIndex)])
    }

    private fun preloadYoutubeVideo(next: SongInfo?) {
        // Only YouTube Music songs without a local file are prefetched.
        val target = next?.takeIf {
            it.source == "YouTubeMusicClient" && library.localFileFor(it) == null
        }
        val existing = upcomingVideo
        // The same target is already being resolved. A different target, or none, cancels the old
        // job.
        if (existing?.first == target?.let(::key)) return
        existing?.second?.cancel()
        upcomingVideo = target?.let { song ->
            key(song) to viewModelScope.launch {
                // The short delay lets quickly skipped tracks be cancelled before any resolving
                // starts.
                delay(1_500)
                resolveGuestVideo(song, 720, timeoutMs = 10_000)
            }
        }
    }

    /**
     * Each publish also warms up the next item's video and, for wave tracks, its audio stream.
     */
    internal fun publishQueue() {
        _state.update {
            it.copy(
                queueItems = playbackQueue.items.toList(),
                queueHistory = playbackQueue.historyItems,
                queueCount = playbackQueue.size,
                queuePosition = playbackQueue.index + 1,
                shuffle = playbackQueue.shuffle,
            )
        }
        // Warm up the track that follows the current one.
        preloadYoutubeVideo(playbackQueue.items.getOrNull(playbackQueue.index + 1))
        preloadWaveYoutube()
    }

    private fun observeListening(playing: Boolean = player.isPlaying) {
        val now = SystemClock.elapsedRealtime()
        // Gaps are capped at 3 s, so time when the ticker was not running is not counted as
        // listening.
        val delta = (now - lastListeningTick).coerceIn(0L, 3_000L)
        lastListeningTick = now
        if (!playing) return
        listenedMs += delta
        if (listeningRecorded) return
        val song = _state.value.player.song ?: return
        if (isSpokenAudio(song)) return
        val duration = player.duration.takeIf { it > 0 } ?: (song.durationSeconds * 1_000L)
        // Example: a 40 s track needs min(30,000, 20,000) = 20,000 ms. A 6 s track gives 3,000 ms,
        // which is raised to the 5,000 ms floor. An unknown length needs 30,000 ms.
        val threshold = if (duration > 0L) minOf(30_000L, duration / 2L) else 30_000L
        if (listenedMs >= maxOf(threshold, 5_000L)) {
            listeningRecorded = true
            if (foreground.value) enrichMetadata(song)
        }
    }

    private fun settleListening() {
        val song = _state.value.player.song ?: return
        if (isSpokenAudio(song)) return
        // Under 2 s nothing is recorded and the counters are kept; play resets them when the song
        // changes.
        if (listenedMs < 2_000L) return
        val duration = player.duration.takeIf { it > 0 } ?: (song.durationSeconds * 1_000L)
        // A song that passed its threshold counts as a listen, anything shorter as a skip.
        if (listeningRecorded) waveStore.recordListen(song, listenedMs, duration)
        else waveStore.recordSkip(song, listenedMs, duration)
        listenedMs = 0L
        listeningRecorded = false
        _state.update { it.copy(listeningCount = waveStore.totalPlays()) }
    }

    private fun refreshDownloads() {
        val entries = downloads.entries()
        _state.update {
            it.copy(
                downloads = entries,
                downloadUsedBytes = entries.sumOf { entry -> entry.totalBytes },
                downloadLimitBytes = downloads.limitBytes,
                downloadCovers = downloads.downloadCovers,
                downloadLyrics = downloads.downloadLyrics,
                downloadClips = downloads.downloadClips,
            )
        }
    }

    private fun preloadWaveYoutube() {
        // Only the next queue item is prefetched, and only while a track is current. It must be a
        // YouTube track that belongs to the Wave: either recorded in this Wave session or listed
        // in `_state.wave`.
        val candidate = playbackQueue.items.getOrNull(playbackQueue.index + 1)
            ?.takeIf { song ->
                playbackQueue.index >= 0 &&
                    song.source == "YouTubeMusicClient" &&
                    (Wave.recordingKey(song) in waveSessionKeys || _state.value.wave.any { key(it) == key(song) })
            }
        // The prefetch for this track is already running.
        if (candidate != null && upcomingYoutube?.key == key(candidate)) return
        upcomingYoutube?.stream?.cancel()
        upcomingYoutube = if (candidate != null) {
            val createdAt = SystemClock.elapsedRealtime()
            UpcomingYoutube(
                key(candidate),
                createdAt,
                viewModelScope.async {
                    // A downloaded track needs no stream.
                    if (library.localFileFor(candidate) != null) return@async null
                    val client = YouTubeMusicClient(clientConfig())
                    // Only IO errors become null. Other failures stay in the Deferred and are
                    // thrown at await.
                    try {
                        // Give up on the prefetch after 5 s.
                        withTimeoutOrNull(5_000) {
                            preloadAudio(client, candidate)
                        }
                    } catch (e: IOException) {
                        // A network failure just leaves no prefetched stream.
                        null
                    } finally { withContext(NonCancellable + Dispatchers.IO) { client.close() } }
                },
            )
        } else {
            null
        }
    }

    private fun enrichMetadata(song: SongInfo) {
        if (isSpokenAudio(song)) return
        viewModelScope.launch {
            enrichMetadataNow(song)
        }
    }

    internal suspend fun enrichMetadataNow(song: SongInfo): SongInfo {
        val observedEpoch = tasteEpoch
        // Returns the enriched song even when nothing is saved. An unchanged genre and tags write
        // nothing.
        return metadataSlots.withPermit { metadataClient.enrich(song) }.also { enriched ->
            if (enriched.genre == song.genre && enriched.tags == song.tags) return@also
            library.updateMetadata(enriched)
            // The wave is only touched if it was not reset while enriching.
            if (observedEpoch == tasteEpoch) waveStore.updateMetadata(enriched)
            _state.update { current ->
                fun replace(values: List<SongInfo>) = values.map {
                    if (it.key() == enriched.key()) it.copy(genre = enriched.genre, tags = enriched.tags) else it
                }
                // Every list that shows the song gets the new genre and tags.
                current.copy(
                    likes = replace(current.likes),
                    results = replace(current.results),
                    wave = replace(current.wave),
                    artistTracks = replace(current.artistTracks),
                    player = if (current.player.song?.key() == enriched.key()) current.player.copy(song = enriched) else current.player,
                )
            }
        }
    }

    fun resetWave() {
        // Both epochs advance so running builds, top-ups and lookups drop their results.
        tasteEpoch++
        waitingForWave.value = null
        waveSessionKeys = emptySet()
        waveEpoch++
        topUpJob?.cancel()
        waveJob?.cancel()
        waveStore.reset()
        library.saveWave(emptyList())
        listenedMs = 0
        listeningRecorded = false
        _state.update {
            it.copy(
                listeningCount = waveStore.totalPlays(),
                wave = emptyList(),
                coefficients = waveStore.coefficients(),
            )
        }
        _messages.tryEmit("Волна сброшена. Следующая подборка учтёт вашу библиотеку и новые прослушивания.")
    }

    fun setAutoDownload(enabled: Boolean) {
        library.setAutoDownload(enabled)
        // The jobs are copied before cancelling because each job removes itself from the map when
        // it ends.
        if (!enabled) automaticJobs.values.toList().forEach(Job::cancel)
        _state.update { it.copy(autoDownload = enabled) }
    }

    fun setDownloadLimit(bytes: Long) {
        // Only the sizes in DownloadStore.LIMITS are accepted.
        if (bytes !in DownloadStore.LIMITS) return
        downloads.setLimitBytes(bytes)
        // A positive limit at or below the space already used cancels automatic downloads: setting
        // 1 GB while 2 GB is used cancels them. A value of 0 is outside 1..used and cancels
        // nothing.
        if (bytes in 1..downloads.usedBytes()) automaticJobs.values.toList().forEach(Job::cancel)
        refreshDownloads()
        _messages.tryEmit("Лимит офлайн-музыки: ${DownloadStore.label(bytes)}")
    }

    fun setDownloadCovers(enabled: Boolean) {
        downloads.setDownloadCovers(enabled)
        refreshDownloads()
        _messages.tryEmit(if (enabled) "Обложки будут сохраняться вместе с треками" else "Обложки не сохраняются")
    }

    fun setDownloadLyrics(enabled: Boolean) {
        downloads.setDownloadLyrics(enabled)
        refreshDownloads()
        _messages.tryEmit(if (enabled) "Тексты будут сохраняться вместе с треками (LRC)" else "Тексты не сохраняются")
    }

    fun setDownloadClips(enabled: Boolean) {
        downloads.setDownloadClips(enabled)
        refreshDownloads()
        _messages.tryEmit(if (enabled) "Клипы будут сохраняться вместе с треками (MP4)" else "Клипы не сохраняются")
    }

    fun clearCovers() {
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) { downloads.clearCoversStorage() }
            refreshDownloads()
            _messages.tryEmit(if (saved > 0) "Обложки удалены · ${DownloadStore.sizeLabel(saved)}" else "Скачанных обложек нет")
        }
    }

    fun clearAllDownloads() {
        viewModelScope.launch {
            val freed = withContext(Dispatchers.IO) { downloads.clearAllDownloads() }
            // The downloaded files are gone, so a stored playback snapshot is cleared as well.
            discardPlaybackCheckpoint()
            refreshDownloads()
            _state.update {
                it.copy(
                    likes = library.likes(),
                    downloads = emptyList(),
                )
            }
            _messages.tryEmit("Скачанное удалено · ${DownloadStore.sizeLabel(freed)}")
        }
    }

    fun deleteDownload(song: SongInfo) {
        val entry = downloads.entryFor(song) ?: return
        val freedBytes = downloads.remove(entry.key)
        library.removeDownload(song.key())
        library.removeSavedFile(entry.path)
        waveStore.recordLibraryRemove(song)
        // The song's status in saves becomes FAILED, and likes and likedKeys are re-read from the
        // library.
        _state.update { state ->
            state.copy(
                saves = state.saves + (song.key() to SaveState.FAILED),
                savedFiles = state.savedFiles.filterNot { it == entry.path },
                likes = library.likes(),
                likedKeys = versionKeys(library.likes()),
                downloads = downloads.entries(),
                downloadUsedBytes = downloads.usedBytes(),
            )
        }
        _messages.tryEmit("Удалено · освобождено ${DownloadStore.sizeLabel(freedBytes)}")
    }

    fun setYandexToken(token: String) {
        library.yandexToken = token
        // The library receives the raw token, and the state its trimmed form.
        _state.update { it.copy(yandexToken = token.trim()) }
    }

    fun setQobuzCredentials(appId: String, appSecret: String, userToken: String) {
        library.qobuzAppId = appId
        library.qobuzAppSecret = appSecret
        library.qobuzUserToken = userToken
        _state.update {
            it.copy(
                qobuzAppId = appId.trim(),
                qobuzAppSecret = appSecret.trim(),
                qobuzToken = userToken.trim(),
            )
        }
        _messages.tryEmit(if (appId.isNotBlank() && appSecret.isNotBlank()) "Ключи Qobuz сохранены" else "Ключи Qobuz очищены")
    }

    fun setSoundcloudClientId(id: String) {
        library.soundcloudClientId = id
        _state.update { it.copy(soundcloudClientId = id.trim()) }
        _messages.tryEmit(if (id.isBlank()) "SoundCloud будет искать client_id сам" else "client_id SoundCloud сохранён")
    }

    fun setYoutubeOAuthClient(clientId: String, clientSecret: String) {
        val cleanId = clientId.trim()
        val cleanSecret = clientSecret.trim()
        // changed compares the trimmed values with the stored ones.
        val changed = library.youtubeOAuthClientId != cleanId || library.youtubeOAuthClientSecret != cleanSecret
        library.youtubeOAuthClientId = cleanId
        library.youtubeOAuthClientSecret = cleanSecret
        // A new or incomplete client invalidates the stored refresh token.
        if (changed || cleanId.isBlank() || cleanSecret.isBlank()) library.youtubeOAuthRefreshToken = ""
        // The account only stays connected when the client is unchanged and complete.
        _state.update {
            it.copy(
                youtubeOAuthClientId = cleanId,
                youtubeOAuthClientSecret = cleanSecret,
                youtubeOAuthConnected = !changed && cleanId.isNotBlank() && cleanSecret.isNotBlank() && it.youtubeOAuthConnected,
                youtubeOAuthStatus = if (changed) "" else it.youtubeOAuthStatus,
            )
        }
        _messages.tryEmit(if (cleanId.isNotBlank() && cleanSecret.isNotBlank()) "OAuth-клиент YouTube Music сохранён" else "OAuth-клиент YouTube Music очищен")
    }

    fun startYoutubeOAuth(clientId: String, clientSecret: String) {
        val credentials = YouTubeOAuthCredentials(clientId.trim(), clientSecret.trim())
        // Both a client ID and a secret are needed before Google is asked for a device code.
        if (!credentials.isComplete) {
            _messages.tryEmit("Введите client ID и client secret OAuth-клиента Google")
            return
        }
        val changed = library.youtubeOAuthClientId != credentials.clientId ||
            library.youtubeOAuthClientSecret != credentials.clientSecret
        library.youtubeOAuthClientId = credentials.clientId
        library.youtubeOAuthClientSecret = credentials.clientSecret
        // Different credentials invalidate the stored refresh token.
        if (changed) library.youtubeOAuthRefreshToken = ""
        _state.update {
            it.copy(
                youtubeOAuthClientId = credentials.clientId,
                youtubeOAuthClientSecret = credentials.clientSecret,
                youtubeOAuthConnected = it.youtubeOAuthConnected && !changed,
            )
        }

        youtubeOAuthJob?.cancel()
        youtubeOAuthJob = viewModelScope.launch {
            _state.update {
                it.copy(
                    youtubeOAuthBusy = true,
                    youtubeOAuthCode = "",
                    youtubeOAuthUrl = "",
                    youtubeOAuthStatus = "Запрашиваем код у Google…",
                )
            }
            val oauth = YouTubeOAuth(credentials)
            return@launch try {
                val deviceCode = oauth.requestDeviceCode()
                // user_code is appended with '?' or, when the URL already has a query, with '&'.
                val verificationUrl =
                    deviceCode.verificationUrl + (if ('?' in deviceCode.verificationUrl) '&' else '?') +
                        "user_code=${deviceCode.userCode}"
                _state.update {
                    it.copy(
                        youtubeOAuthCode = deviceCode.userCode,
                        youtubeOAuthUrl = verificationUrl,
                        youtubeOAuthStatus = "Откройте страницу входа и подтвердите код",
                    )
                }
                // The server's interval is clamped to 1–30 s. Each SlowDown adds 5 s up to 60, so
                // 5 s becomes 10 s and then 15 s.
                var interval = deviceCode.intervalSeconds.coerceIn(1, 30)
                // Poll until the user confirms the code or the flow ends
                while (isActive) {
                    delay(interval * 1_000)
                    when (val result = oauth.pollToken(deviceCode.deviceCode)) {
                        is YouTubeTokenResult.Success -> {
                            // Without a refresh token the login cannot be reused, so the flow ends
                            // with a message.
                            val refreshToken = result.refreshToken?.takeIf(String::isNotBlank) ?: run {
                                finish("Google не вернул refresh token. Начните вход заново.")
                                return@launch
                            }
                            library.youtubeOAuthRefreshToken = refreshToken
                            finish("YouTube Music: аккаунт подключён", connected = true)
                            return@launch
                        }
                        YouTubeTokenResult.Pending -> Unit
                        YouTubeTokenResult.SlowDown -> interval = (interval + 5).coerceAtMost(60)
                        YouTubeTokenResult.Expired -> {
                            finish("Код истёк. Начните вход заново.")
                            return@launch
                        }
                        YouTubeTokenResult.Denied -> {
                            finish("Доступ к аккаунту отклонён")
                            return@launch
                        }
                        is YouTubeTokenResult.Failure -> {
                            finish("Не удалось войти: ${result.message}")
                            return@launch
                        }
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                finish("Не удалось войти: ${error.message ?: "ошибка сети"}")
            } finally {
                // The OAuth client is closed even when the job was cancelled.
                withContext(NonCancellable) { closeOAuth(oauth) }
            }
        }
    }

    private fun finish(message: String, connected: Boolean = false) {
        // A failed attempt keeps an existing connection.
        _state.update {
            it.copy(
                youtubeOAuthBusy = false,
                youtubeOAuthCode = "",
                youtubeOAuthUrl = "",
                youtubeOAuthConnected = connected || it.youtubeOAuthConnected,
                youtubeOAuthStatus = message,
            )
        }
        _messages.tryEmit(message)
    }

    // Moves on to the next track only when the failed song is part of the current wave.
    private fun skipBrokenWaveTrack(song: SongInfo?) {
        if (song == null) return
        // Skipping stops after five failures in a row; brokenInRow resets once a track plays.
        if (playbackQueue.isEmpty() || brokenInRow >= 5) return
        val wave = _state.value.wave
        if (wave.none { it.key() == song.key() }) return
        brokenInRow++
        advanceQueue()
    }

    fun cancelYoutubeOAuth() {
        youtubeOAuthJob?.cancel()
        youtubeOAuthJob = null
        _state.update {
            it.copy(
                youtubeOAuthBusy = false,
                youtubeOAuthCode = "",
                youtubeOAuthUrl = "",
                youtubeOAuthStatus = "Вход отменён",
            )
        }
    }

    fun signOutYoutubeOAuth() {
        youtubeOAuthJob?.cancel()
        youtubeOAuthJob = null
        library.youtubeOAuthRefreshToken = ""
        _state.update {
            it.copy(
                youtubeOAuthConnected = false,
                youtubeOAuthBusy = false,
                youtubeOAuthCode = "",
                youtubeOAuthUrl = "",
                youtubeOAuthStatus = "Аккаунт отключён; поиск снова анонимный",
            )
        }
        _messages.tryEmit("YouTube Music: аккаунт отключён")
    }

    fun chooseTrackSource(song: SongInfo, source: String, rememberSource: Boolean) {
        val active = supportedSources(_state.value.activeSources)
        if (source !in active) return
        sourceSelectionJob?.cancel()
        sourceSelectionJob = viewModelScope.launch {
            // Captured so that a search outlasting a newer play does not switch versions.
            val generation = playGeneration
            val candidates = buildList {
                add(song)
                addAll(song.sourceVersions)
            }
            // The song and its known versions are checked first. A match needs a full-length
            // playable recording from the chosen source, or a downloaded copy of that exact
            // version.
            var exact = candidates.firstOrNull { candidate ->
                candidate.source == source &&
                    (
                        (isPlayable(candidate, allowPreviews = false) && !isPreviewRecording(candidate)) ||
                            library.localFileFor(candidate, exactVersion = true) != null
                        )
            }
            if (exact == null) {
                _messages.tryEmit("Ищу в ${sourceName(source)}…")
                val client = buildClient(setOf(source))
                try {
                    // The source is searched by title and artists within 7 s, then by title alone
                    // within 5 s. Only results in the same source group count.
                    val artists = Wave.artistNames(song.singers).joinToString(" ")
                    val query = listOfNotNull(
                        song.songName,
                        artists.takeIf { it.isNotBlank() },
                    ).joinToString(" ")
                    val found = client.search(query, timeoutMs = 7_000)[source].orEmpty()
                    exact = found.firstOrNull { candidate ->
                        isPlayable(candidate, allowPreviews = false) &&
                            !isPreviewRecording(candidate) &&
                            matchesSourceGroup(song, candidate)
                    }
                    if (exact == null && artists.isNotBlank() && !song.songName.isNullOrBlank()) {
                        exact = client.search(song.songName.orEmpty(), timeoutMs = 5_000)[source].orEmpty().firstOrNull { candidate ->
                            isPlayable(candidate, allowPreviews = false) &&
                                !isPreviewRecording(candidate) &&
                                matchesSourceGroup(song, candidate)
                        }
                    }
                } finally {
                    // Release the client even when this job has been cancelled.
                    withContext(NonCancellable + Dispatchers.IO) { client.close() }
                }
            }
            if (generation != playGeneration) return@launch
            if (exact == null) {
                _messages.tryEmit("В ${sourceName(source)} не удалось найти эту запись")
                return@launch
            }
            // The chosen version becomes the primary, with the old song as an alternative.
            // preferSource records whether the choice is remembered.
            val selectedSong = withSourceAlternatives(exact, song).copy(preferSource = rememberSource)
            if (rememberSource) {
                // Remembering rewrites the likes, the editable playlists and the shown lists, so
                // every copy of this recording uses the chosen source.
                val likeChanged = library.preferLikedSource(song, selectedSong)
                if (likeChanged) {
                    val likes = library.likes()
                    _state.update { it.copy(likes = likes, likedKeys = likes.versionKeys()) }
                }
                val playlists = library.playlists()
                val updatedPlaylists = playlists.map { playlist ->
                    if (playlist.imported) return@map playlist
                    val changed = playlist.tracks.map { track ->
                        if (matchesSourceGroup(track, song)) withSourceAlternatives(selectedSong, track) else track
                    }
                    if (changed == playlist.tracks) playlist else playlist.copy(tracks = changed)
                }
                if (updatedPlaylists != playlists) updatePlaylists(updatedPlaylists)
                _state.update { current ->
                    fun updateTracks(songs: List<SongInfo>) = songs.map { track ->
                        if (matchesSourceGroup(track, song)) withSourceAlternatives(selectedSong, track) else track
                    }
                    current.copy(
                        results = updateTracks(current.results),
                        artistTracks = updateTracks(current.artistTracks),
                        wave = updateTracks(current.wave),
                    )
                }
            }
            val currentPlayback = _state.value.player
            // Playback continues at the current position only when the same recording is playing.
            val resumeAt = currentPlayback.song
                ?.takeIf { matchesSourceGroup(it, song) }
                ?.let { currentPlayback.positionMs }
                ?: 0L
            playbackQueue.switchVersion(song, selectedSong)
            // play cancels sourceSelectionJob, so the field is cleared first; otherwise play would
            // cancel this coroutine.
            sourceSelectionJob = null
            play(selectedSong, startAtMs = resumeAt, exactVersion = true)
        }
    }

    // Re-resolves the stream of a track whose link failed and resumes it at positionMs. A Qobuz
    // track without a fresh stream falls back to a matching YouTube Music recording if possible.
    private fun refreshPlayback(
        song: SongInfo,
        positionMs: Long,
        httpStatus: Int?,
        skipOriginal: Boolean,
    ) {
        // A new refresh starts without the Qobuz retry permission; it is set again further down.
        qobuzRefreshCanFallBack = false
        // The failing item is removed so it raises no further errors while the new link is
        // resolved.
        player.stop()
        player.clearMediaItems()
        _playerProgress.value = 0f
        _state.update {
            it.copy(
                player = it.player.copy(
                    isBuffering = true,
                ),
            )
        }
        val generation = playGeneration
        // refreshJob lets play, togglePlayPause and clearQueue see or cancel the resolution in
        // progress.
        refreshJob = viewModelScope.launch {
            // An exact version is only looked up in its own source. Otherwise the song's source
            // comes first, followed by every active supported source, with a limit of 7,000.
            val cascade = ProviderCascade(
                if (exactPlaybackVersion) listOf(song.source)
                else listOf(song.source).plus(_state.value.activeSources.supportedSources().toList()),
                clientConfig(),
                7_000,
            )
            try {
                val result = cascade.streamable(
                    song,
                    skipOriginal = skipOriginal,
                )
                if (generation != playGeneration) return@launch
                // The new stream keeps the old song's alternatives and its preferSource flag.
                val refreshed = result.value?.withSourceAlternatives(song)?.copy(
                    preferSource = song.preferSource,
                )
                val playable = refreshed ?: run {
                    // For a Qobuz track without a stream, YouTube Music is searched by title and
                    // artists for a result with a watch URL in the same source group.
                    val backupStream =
                        if (
                            refreshed == null &&
                            song.source == "QobuzMusicClient" &&
                            !exactPlaybackVersion &&
                            "YouTubeMusicClient" in _state.value.activeSources.supportedSources()
                        ) {
                            val fallbackClient = buildClient(setOf("YouTubeMusicClient"))
                            val candidate = try {
                                val query = listOfNotNull(song.songName, song.singers).joinToString(" ")
                                fallbackClient.search(query, timeoutMs = 5_000)["YouTubeMusicClient"]
                                    .orEmpty()
                                    .firstOrNull {
                                        YouTubeMusicClient.watchUrl(it) != null &&
                                            song.matchesSourceGroup(it)
                                    }
                            } finally {
                                withContext(NonCancellable + Dispatchers.IO) {
                                    fallbackClient.close()
                                }
                            }
                            if (generation != playGeneration) return@launch
                            candidate
                        } else {
                            null
                        }
                    if (backupStream != null) {
                        val version = backupStream.withSourceAlternatives(song)
                        playbackQueue.switchVersion(song, version)
                        _messages.tryEmit("Поток Qobuz недоступен. Включаю запись из YouTube Music")
                        // play cancels refreshJob, so the field is cleared first. play then takes
                        // the YouTube path for this version.
                        refreshJob = null
                        play(version, positionMs)
                        return@launch
                    }
                    _state.update {
                        it.copy(
                            player = it.player.copy(
                                isBuffering = false,
                            ),
                        )
                    }
                    // A Qobuz HTTP status explains the failure best; otherwise the cascade's
                    // summary is shown.
                    val reason =
                        if (song.source == "QobuzMusicClient" && httpStatus != null) {
                            "Qobuz: сервер потока ответил HTTP $httpStatus"
                        } else {
                            result.summary()
                        }
                    _messages.tryEmit("Ссылка недоступна: $reason")
                    skipBrokenWaveTrack(song)
                    return@launch
                }
                // The working stream replaces the song in the queue, in the library and in each
                // shown list.
                playbackQueue.replace(playable)
                library.updateStream(playable)
                _state.update { viewState ->
                    viewState.copy(
                        results = viewState.results.map {
                            if (it.key() == song.key()) playable else it
                        },
                        wave = viewState.wave.map {
                            if (it.key() == song.key()) playable else it
                        },
                        likes = library.likes(),
                        artistTracks = viewState.artistTracks.map {
                            if (it.key() == song.key()) playable else it
                        },
                    )
                }
                // The queue records the switch to another source, so later playback uses that
                // version.
                if (song.source == "QobuzMusicClient" && playable.source != song.source) {
                    playbackQueue.switchVersion(song, playable)
                    _messages.tryEmit(
                        "Поток Qobuz недоступен. Включаю запись из ${sourceName(playable.source)}",
                    )
                }
                // Example: a normal refresh that returns Qobuz sets the flag and so allows one
                // more refresh with skipOriginal. A refresh already made with skipOriginal leaves
                // the flag false.
                qobuzRefreshCanFallBack = !skipOriginal && playable.source == "QobuzMusicClient"
                startPlayback(playable, positionMs)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only the current track reports a failure and may be skipped.
                if (generation == playGeneration) {
                    _state.update {
                        it.copy(
                            player = it.player.copy(
                                isBuffering = false,
                            ),
                        )
                    }
                    _messages.tryEmit("Не удалось обновить ссылку на трек")
                    skipBrokenWaveTrack(song)
                }
            }
        }
    }

    private fun youtubeStreamUnavailable(song: SongInfo, positionMs: Long) {
        // The song stays in the state with its position, so togglePlayPause can later start it
        // again through play.
        player.clearMediaItems()
        _state.update { it.copy(
            player = PlayerUiState(song = song, positionMs = positionMs),
        ) }
        persistPlayback()
        skipBrokenWaveTrack(song)
    }

    // Resolve which stream to play before the player touches it. Downloaded songs skip
    // the audio stream lookup and play their local file.
    private fun resolveYoutubePlayback(
        song: SongInfo, startMs: Long,
        preloaded: Deferred<YouTubeMusicClient.AudioStream?>? = null,
        allowMusicVideo: Boolean = true,
    ) {
        val generation = playGeneration
        refreshJob?.cancel()
        pendingVideo?.cancel()
        _state.update {
            it.copy(player = PlayerUiState(song = song, isBuffering = true,
                positionMs = startMs))
        }
        refreshJob = viewModelScope.launch {
            // The video lookup runs alongside the stream lookup. pendingVideo lets play and
            // applyMusicVideoPolicy cancel it.
            val videoDeferred = async { ResolveYoutubeGuest(allowMusicVideo, this@SearchViewModel, song)() }.also { pendingVideo = it }
            // A downloaded song needs no stream URL resolution.
            val localFile = library.localFileFor(song, true)
            val streamDeferred = if (localFile != null) null else async { resolveAudioStream(preloaded, song) }
            try {
                val guestVideo = awaitYoutubeVideo(videoDeferred)
                if (generation != playGeneration) return@launch
                // A music video that is found and allowed also carries the audio, so the audio
                // stream lookup is cancelled.
                val stream = if (guestVideo != null && Appearance.musicVideoAllowed(getApplication())) {
                    streamDeferred?.cancel()
                    startPlayback(song, startMs, resolvedVideo = guestVideo)
                    return@launch
                } else streamDeferred?.await()
                if (generation != playGeneration) return@launch
                // A local file plays even without a resolved stream.
                if (localFile == null && stream == null) youtubeStreamUnavailable(song, startMs)
                else startPlayback(song, startMs, resolvedAudio = stream)
            } finally {
                // Release the video lookup once this attempt ends.
                if (pendingVideo === videoDeferred) pendingVideo = null
                videoDeferred.cancel()
            }
        }
    }

    private suspend fun awaitYoutubeVideo(deferred: Deferred<ResolvedVideo?>): ResolvedVideo? = try {
        deferred.await()
    } catch (exception: CancellationException) {
        // A cancelled lookup only counts as "no video" while this coroutine is still active;
        // otherwise the cancellation is rethrown.
        coroutineContext.ensureActive()
        null
    }

    /**
     * Returns null when videos are not allowed, when the song has no watch URL or identifier, when
     * the lookup times out or throws, or when GuestVideo fails to link with a LinkageError.
     */
    internal suspend fun resolveGuestVideo(song: SongInfo, maxHeight: Int, timeoutMs: Long): ResolvedVideo? {
        if (!Appearance.musicVideoAllowed(getApplication())) return null
        if (YouTubeMusicClient.watchUrl(song) == null) return null
        val id = song.identifier ?: return null
        return try {
            withTimeoutOrNull(timeoutMs) { GuestVideo.resolve(getApplication(), id, maxHeight) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            null
        } catch (_: LinkageError) {
            null
        }
    }

    fun applyMusicVideoPolicy() {
        val enabled = Appearance.musicVideoAllowed(getApplication())
        _state.update { it.copy(musicVideoAllowed = enabled) }
        // Video tracks are disabled in the player whenever music videos are not allowed.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled)
            .build()
        if (!enabled) {
            pendingVideo?.cancel()
            qualityJob?.cancel()
            upcomingVideo?.second?.cancel()
            upcomingVideo = null
        }
    }

    fun selectVideoQuality(height: Int?) {
        val current = _state.value.player
        val song = current.song ?: return
        if (!current.youtubeVideo) return
        qualityJob?.cancel()
        // The pending switch is cancelled before this check, so picking the current quality also
        // cancels a switch in progress.
        if (current.videoQuality == height) return
        val generation = playGeneration
        qualityJob = viewModelScope.launch {
            val video = resolveGuestVideo(song, height ?: 720, 15_000L)
            // Another track was started while the video was resolving
            if (generation != playGeneration) return@launch
            // null means automatic: it is resolved at 720 and any returned height is accepted. An
            // explicit height must come back exactly.
            if (video == null || height != null && video.height != height) {
                _messages.tryEmit("Это качество видео сейчас недоступно")
                return@launch
            }
            if (!_state.value.player.youtubeVideo) return@launch
            switchYoutubeVideo(song, video, height)
        }
    }

    private fun switchYoutubeVideo(song: SongInfo, video: ResolvedVideo, quality: Int?) {
        if (player.playbackState == Player.STATE_ENDED || player.playerError != null) return
        val currentItem = player.currentMediaItem
            ?.takeIf { it.mediaId == key(song) }
            ?: return
        // Keeps the item's id and metadata, points it at the new URL and clears the MIME type so
        // it is detected again.
        val replacementItem = currentItem.buildUpon()
            .setUri(video.audioUrl)
            .setMimeType(null)
            .build()
        // If the item cannot seek, the larger of the player position and the last published
        // position is used.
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
        qualityJob?.cancel()
        pendingVideo?.cancel()
        sourceSelectionJob?.cancel()
        qobuzRefreshCanFallBack = false
        // YouTube Music songs are always played as the exact version.
        exactPlaybackVersion = exactVersion ||
            song.preferSource ||
            song.source == "YouTubeMusicClient"
        waitingForWave.value = null
        // In the liked list, with the UI visible and videos allowed, a YouTube song takes the
        // video path even when it is downloaded.
        val manuallyChosenVideo = _state.value.playbackSourceTitle == "Мне нравится" &&
            foreground.value &&
            Appearance.musicVideoAllowed(getApplication())
        if (song.source == "YouTubeMusicClient" &&
            (library.localFileFor(song, exactPlaybackVersion) == null || manuallyChosenVideo)
        ) {
            val watchUrl = YouTubeMusicClient.watchUrl(song)
            // This path needs a watch URL and a visible UI.
            if (watchUrl == null || !foreground.value) {
                _messages.tryEmit("Откройте доступную запись YouTube Music на экране приложения")
                return
            }
            playGeneration++
            refreshJob?.cancel()
            player.pause()
            settleListening()
            listenedMs = 0L
            listeningRecorded = false
            player.clearMediaItems()
            _playerProgress.value = 0f
            // A prefetched stream is reused only for the same song, when it is not cancelled and
            // is under five minutes (300,000 ms) old.
            val reservedStream = upcomingYoutube
                ?.takeIf {
                    it.key == key(song) &&
                        !it.stream.isCancelled &&
                        SystemClock.elapsedRealtime() - it.createdAt < 5 * 60_000L
                }
                ?.stream
            // Clearing the slot keeps preloadWaveYoutube, which publishQueue calls below, from
            // cancelling the stream taken over here.
            if (reservedStream != null) upcomingYoutube = null
            playbackQueue.play(song)
            publishQueue()
            refreshAttempted = false
            resolveYoutubePlayback(song, startAtMs, reservedStream)
            return
        }

        // Songs from providers no longer supported only play from a local file; spoken audio is
        // exempt.
        if (!ALL_SOURCES.contains(song.source) &&
            !isSpokenAudio(song) &&
            library.localFileFor(song, exactPlaybackVersion) == null
        ) {
            _messages.tryEmit("Этот провайдер больше не поддерживается. Скачанные треки доступны офлайн.")
            return
        }
        val previousKey = _state.value.player.song?.let(::key)
        // Listening is only settled when the song changes, so restarting the same song keeps
        // counting.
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
        // Qobuz songs with an account token, and Deezer previews, are always re-resolved instead
        // of using their stored link.
        val usesQobuzAccount = song.source == "QobuzMusicClient" &&
            library.qobuzUserToken.isNotBlank()
        if ((!song.downloadUrl.isNullOrBlank() &&
                !usesQobuzAccount &&
                (song.source != "DeezerMusicClient" || !isPreviewRecording(song))) ||
            library.localFileFor(song, exactPlaybackVersion) != null
        ) {
            startPlayback(song, startAtMs)
            return
        }

        // Without a usable link, the song is shown as buffering while refreshPlayback finds a
        // stream.
        playbackQueue.play(song)
        publishQueue()
        _state.update {
            it.copy(
                player = PlayerUiState(
                    song = song,
                    isBuffering = true,
                    positionMs = startAtMs,
                ),
            )
        }
        refreshPlayback(song, startAtMs, null, false)
    }
    fun setPlayerVisualsVisible(visible: Boolean) {
        val song = _state.value.player.song
        if (visible && foreground.value && song != null) {
            // Same track in the same mode means the canvas is already resolved.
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
            // Hiding the player while a lookup runs forgets the track, so showing it again
            // resolves it anew.
            visualTrackKey = null
        }
        canvasJob?.cancel()
    }

    private fun patchPlayer(transform: PlayerUiState.() -> PlayerUiState) {
        _state.update { it.copy(player = it.player.transform()) }
    }
    /**
     * Publishes artwork for the playing queue item to the media session: first the
     * remembered URL, then whatever the resolver finds within 12 seconds, and for
     * SoundCloud tracks without a result the track's own artwork.
     * `replaceMediaItem(currentIndex)` updates the live item so the session's
     * metadata changes. The generation, `mediaId`, URI and playing song are checked
     * after decoding so a slow image cannot update a later selection.
     */
    private fun publishSessionArtwork(song: SongInfo, item: MediaItem) {
        sessionArtworkJob?.cancel()
        val key = song.key()
        val generation = playGeneration
        // A download entry for this song supplies its saved cover path to the lookup.
        val offline = _state.value.downloads.firstOrNull { it.key == key }

        sessionArtworkJob = viewModelScope.launch {
            suspend fun publish(cover: ArtworkSources.Cover) {
                // Bitmaps are encoded on Default; a failed encoding publishes nothing.
                val artwork = withContext(Dispatchers.Default) { sessionArtworkBytes(cover.bitmap) } ?: return
                // The checks below compare this current item with the one the lookup was started
                // for.
                val current = player.currentMediaItem ?: return
                // Only apply the artwork while the same item is still the current one.
                if (generation != playGeneration ||
                    current.mediaId != item.mediaId ||
                    current.localConfiguration?.uri != item.localConfiguration?.uri ||
                    _state.value.player.song?.key() != key
                ) return
                // The URL is remembered so startPlayback and later lookups can show it at once.
                bestArtworkUrls.put(key, cover.url)
                patchPlayer { copy(artworkUrl = cover.url) }
                val metadata = current.mediaMetadata.buildUpon()
                    .setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    .build()
                // Replacing the current item is what makes the session show the new metadata.
                player.replaceMediaItem(
                    player.currentMediaItemIndex,
                    current.buildUpon().setMediaMetadata(metadata).build()
                )
            }

            val rememberedUrl = bestArtworkUrls[key]
            // The remembered URL is loaded through CoverCache at 1600 and shown before the
            // resolver runs.
            val remembered = CoverCache.load(rememberedUrl, 1600)?.let {
                ArtworkSources.Cover(requireNotNull(rememberedUrl), it)
            }
            // Show the remembered artwork at once; the resolver may replace it.
            remembered?.let { publish(it) }

            var best = remembered
            // The resolver may report several covers. Each one reported for the current selection
            // is published, and after 12 s the last of them stays.
            withTimeoutOrNull(12_000) {
                try {
                    ArtworkSources.bestCover(song, offline?.coverPath, remembered) { artwork ->
                        // The user moved on: a cover for the earlier selection is not kept.
                        if (generation == playGeneration) {
                            best = artwork
                            publish(artwork)
                        }
                    }
                } catch (e: CancellationException) {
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
                    val added = withContext(Dispatchers.IO) {
                        PublishSessionArtworkAdded(this@SearchViewModel, cover, key, offline)()
                    }
                    if (added) refreshDownloads()
                }
                return@launch
            }
            // When no cover was found at all, SoundCloud tracks with a numeric id try the track's
            // own artwork within 5 s.
            if (song.source != "SoundCloudMusicClient") return@launch
            val id = song.identifier?.takeIf { it.toLongOrNull() != null } ?: return@launch
            val config = clientConfig()
            val fallback = withTimeoutOrNull(5_000) {
                // The lookup closes its client even when it throws. runCatching turns that
                // failure into null.
                runCatching { PublishSessionArtworkFallback(config, id)() }.getOrNull()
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
            // Example: 1600 × 900 is scaled to 640 × 360, while 300 × 300 is used as it is.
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
                    stream.reset()
                    if (!image.compress(Bitmap.CompressFormat.JPEG, 75, stream)) null
                    else stream.toByteArray()
                }
            }
        } finally {
            // Only the scaled copy is recycled; the caller's bitmap stays usable.
            if (image !== bitmap) image.recycle()
        }
    }

    private fun resolveCanvas(song: SongInfo) {
        canvasJob?.cancel()
        if (!canvasAllowedNow()) {
            // Нельзя грузить/воспроизводить видео на этой сети — убираем видео-фон.
            _state.update { it.copy(player = it.player.copy(canvas = null)) }
            return
        }
        canvasJob = viewModelScope.launch {
            // A downloaded clip comes first. Otherwise the remote clip is resolved within 8 s, and
            // only a video result is kept.
            val clip = withContext(Dispatchers.IO) { resolveLocalClipFile(song) }
                ?.let { ClipSpec.Video(it.toURI().toString(), "Скачано") }
                ?: withTimeoutOrNull(8_000) { resolveClip(song) }?.clip as? ClipSpec.Video
            // The track changed while resolving, so the result is dropped.
            if (_state.value.player.song?.key() != song.key()) return@launch
            _state.update { it.copy(player = it.player.copy(canvas = clip)) }
        }
    }

    /** Разрешено ли сейчас тянуть видео-клип по текущей сети (безлимитная сеть или разрешено по мобильной). */
    private fun canvasAllowedNow(): Boolean {
        if (Appearance.lightweight || !Appearance.animatedCanvas) return false
        if (Appearance.canvasOverCellular) return true
        val cm = getApplication<Application>().getSystemService(
            ConnectivityManager::class.java,
        ) ?: return true
        val network = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(network) ?: return true
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Настройка Canvas сменилась: сбросить резолвер и пере-резолвить текущий трек. */
    fun onCanvasSettingsChanged() {
        // The next clipResolver() call builds a new resolver with the current settings.
        clipResolverInstance = null
        val song = _state.value.player.song ?: return
        if (!canvasAllowedNow()) {
            canvasJob?.cancel()
            // Видео не годится для текущей сети — убираем видео-фон.
            _state.update { it.copy(player = it.player.copy(canvas = null)) }
        } else {
            resolveCanvas(song)
        }
    }

    private fun startPlayback(
        song: SongInfo,
        positionMs: Long,
        resolvedAudio: YouTubeMusicClient.AudioStream? = null,
        resolvedVideo: ResolvedVideo? = null,
    ) {
        val context = getApplication<Application>()
        // Errors from starting the service are ignored so that playback still begins.
        runCatching { PlaybackService.start(context) }

        // Скачанный файл играет напрямую через file://; для видео он не используется.
        val localFile = if (resolvedVideo == null) {
            library.localFileFor(song, exactPlaybackVersion)
        } else {
            null
        }
        // The URL is chosen in this order: local file, video URL, resolved audio, stored download
        // URL. With none of these, the song is reported and a wave track skipped.
        val url = when {
            localFile != null -> localFile.toURI().toString()
            resolvedVideo != null -> resolvedVideo.audioUrl
            else -> resolvedAudio?.url
                ?: song.downloadUrl
                ?: run {
                    _messages.tryEmit("Нет рабочей ссылки: ${song.songName}")
                    skipBrokenWaveTrack(song)
                    return
                }
        }

        // Later puts replace earlier ones, so stream headers and then song headers win over the
        // default User-Agent.
        val requestHeaders = buildMap {
            put("User-Agent", MOBILE_BROWSER_UA)
            if (localFile == null) resolvedAudio?.let { putAll(it.headers) }
            putAll(song.downloadHeaders)
        }

        // Redirects may switch between http and https. Connect and read timeouts are 20 s and 30
        // s.
        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(requestHeaders)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(30_000)

        // Blank or "NULL" artist and album values are treated as missing.
        val media = MediaMetadata.Builder()
            .setTitle(song.songName ?: "XXW Music")
            .setArtist(song.singers?.takeIf { it.isNotBlank() && it != "NULL" } ?: "")
            .setAlbumTitle(song.album?.takeIf { it.isNotBlank() && it != "NULL" })
            .build()
        // A converted stream is marked as MPEG audio, so the player does not guess its type.
        val converted = localFile == null && resolvedAudio?.converted == true
        val item = MediaItem.Builder()
            .setMediaId(song.key())
            .setUri(url)
            .setMediaMetadata(media)
            .apply { if (converted) setMimeType(MimeTypes.AUDIO_MPEG) }
            .build()
        val dataSourceFactory = DefaultDataSource.Factory(context, http)
        // isLocal also covers stored download URLs that already point at a file.
        val isLocal = localFile != null || Uri.parse(url).scheme == "file"
        val muxed = !isLocal && resolvedVideo != null
        // A muxed video uses its own source. A converted MP3 gets extractor flag value 4 when its
        // duration is known, and constant-bitrate seeking otherwise. Local files play as
        // progressive media. Everything else lets DefaultMediaSourceFactory choose a source from
        // the URL.
        val source = when {
            muxed -> resolvedVideo!!.createSource(item)
            converted -> ProgressiveMediaSource.Factory(
                dataSourceFactory,
                DefaultExtractorsFactory().apply {
                    if (resolvedAudio!!.durationMs > 0) {
                        setMp3ExtractorFlags(4)
                    } else {
                        setConstantBitrateSeekingEnabled(true)
                    }
                },
            ).createMediaSource(item)
            isLocal -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            else -> DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item)
        }

        // The queue moves to this song and records it as played before the UI state is published.
        playbackQueue.play(song)
        playbackQueue.markPlayed(song)
        publishQueue()
        // Stopping first drops the old item before the new source is set and prepared.
        player.stop()
        player.setMediaSource(source, true)
        player.prepare()
        // Seeking after prepare resumes a retried or restored track at its position.
        if (positionMs > 0) player.seekTo(positionMs)
        player.playWhenReady = true
        lyricsJob?.cancel()
        // Any lyrics belong to the previous song and are cleared.
        lyricsKey = null
        _state.update {
            it.copy(
                player = PlayerUiState(
                    song = song,
                    isBuffering = true,
                    positionMs = positionMs,
                    durationMs = resolvedAudio?.durationMs ?: 0L,
                    artworkUrl = bestArtworkUrls[song.key()],
                    youtubeVideo = muxed,
                    videoHeights = resolvedVideo?.heights.orEmpty(),
                ),
                lyrics = null,
                isLyricsLoading = false,
                lyricsError = null,
            )
        }
        // The snapshot is persisted first; then artwork is looked up for the item just built.
        persistPlayback()
        publishSessionArtwork(song, item)
    }

    /**
     * Плей у карточки: тот же трек → переключаем play/pause;
     * другой трек/источник → заменяем очередь.
     */

    fun playOrToggle(song: SongInfo) {
        val sameTrack = _state.value.player.song?.key() == song.key()
        val sourceTitle = playbackSourceTitle()
        val samePlaybackSource = _state.value.playbackSourceTitle == sourceTitle
        // The same song from the same list, with media loaded or a refresh running, toggles
        // play/pause. Anything else rebuilds the queue from the list on the current screen.
        if (sameTrack && samePlaybackSource && (player.mediaItemCount > 0 || refreshJob?.isActive == true)) {
            // Трек ещё может не иметь MediaItem, но refreshJob уже активен — только переключаем.
            togglePlayPause()
        } else {
            val selected = when {
                _state.value.openCollection != null -> _state.value.collectionTracks
                _state.value.tab == FeedTab.SEARCH -> _state.value.results
                _state.value.tab == FeedTab.ARTISTS -> _state.value.artistTracks
                _state.value.tab == FeedTab.LIKES -> _state.value.likes
                _state.value.tab == FeedTab.WAVE -> _state.value.wave
                else -> emptyList()
            }
            _state.update { it.copy(playbackSourceTitle = sourceTitle) }
            setQueue(song, selected)
            play(song)
        }
    }

    private fun setQueue(song: SongInfo, songs: List<SongInfo>) {
        // PlaybackSelection.from returns the queue songs and the index of the chosen song.
        val queue = PlaybackSelection.from(song, songs)
        playbackQueue.setQueue(queue.songs, queue.index)
        publishQueue()
    }

    /** Плей из экрана плейлиста: ставит его треки очередью и запускает выбранный. */
    fun playFromPlaylist(id: String, index: Int) {
        val playlist = library.playlists().firstOrNull { it.id == id } ?: return
        if (index !in playlist.tracks.indices) return
        startQueue(playlist.tracks, index, playlist.name)
    }

    internal fun persistPlayback() {
        val queue = playbackQueue.items.toList()
        val song = _state.value.player.song
        // With no queue or no song the snapshot is null, which makes the writer clear the stored
        // playback. The index is clamped to at least 0.
        playbackCheckpoint = if (queue.isNotEmpty() && song != null) {
            LibraryStore.PlaybackSnapshot(
                queue, playbackQueue.index.coerceAtLeast(0),
                _state.value.player.positionMs, playbackQueue.historyItems,
                playbackQueue.shuffle, _state.value.playbackSourceTitle
            )
        } else null
        checkpointPosition()
    }

    private fun checkpointPosition() {
        val checkpoint = playbackCheckpoint
        // The position is only taken from the player once it holds an item, so a restored snapshot
        // keeps its saved position until something is loaded.
        if (checkpoint != null && player.mediaItemCount > 0) {
            playbackCheckpoint = checkpoint.copy(positionMs = player.currentPosition.coerceAtLeast(0L))
        }
        // The conflated channel keeps only the newest snapshot for the writer.
        playbackWrites.trySend(playbackCheckpoint)
        lastPositionSaveMs = SystemClock.elapsedRealtime()
    }

    private fun discardPlaybackCheckpoint() {
        playbackCheckpoint = null
        playbackWrites.trySend(null)
    }

    internal suspend fun collectionDownloads(): List<SongInfo> = withContext(Dispatchers.IO) {
        val keys = downloads.entries().mapTo(HashSet()) { it.key }
        library.downloaded().filter { keys.contains(key(it)) }
    }

    internal suspend fun collectionDislikes(): List<SongInfo> = withContext(Dispatchers.IO) {
        waveStore.listening()
            .filter { it.dislikes > 0 }
            .sortedByDescending { it.dislikes }
            .map { it.song }
    }

    internal fun playSpokenAudio(tracks: List<SongInfo>, index: Int, title: String) {
        // Out-of-range indexes do nothing. Shuffle is turned off first so chapters and episodes
        // play in order.
        if (index !in tracks.indices) return
        playbackQueue.setShuffle(false)
        startQueue(tracks, index, title)
    }

    internal fun playCollectionTrack(songs: List<SongInfo>, index: Int, title: String) {
        startQueue(songs, index, title)
    }

    fun playAll(songs: List<SongInfo>) {
        startQueue(songs, 0)
    }

    fun playWavePlaylist(playlist: MusicPlaylist, title: String) {
        startQueue(playlist.tracks, 0, title)
    }

    fun playShuffled(songs: List<SongInfo>) {
        if (songs.isNotEmpty()) {
            startQueue(songs.shuffled(), 0)
        }
    }

    fun searchAlbumsOfArtist(name: String) {
        setSearchKind(SearchKind.ALBUMS)
        _state.update { it.copy(keyword = name) }
        setTab(FeedTab.SEARCH)
        search()
    }

    internal fun advanceQueue(automatic: Boolean = false) {
        if (playbackQueue.isEmpty()) return
        val current = playbackQueue.current
        val spokenAudio = current != null && isSpokenAudio(current)
        val repeat = automatic && _state.value.repeatOne
        // At the last spoken-audio item, automatic advance stops instead of wrapping around.
        if (spokenAudio && automatic && !repeat && playbackQueue.index == playbackQueue.size - 1) return
        // without recorded session keys, the current wave's tracks identify the wave
        val waveKeys: Set<String> = waveSessionKeys.ifEmpty {
            _state.value.wave.mapTo(HashSet()) { Wave.recordingKey(it) }
        }
        val inWave = !spokenAudio && waveKeys.isNotEmpty() &&
            playbackQueue.items.any { waveKeys.contains(Wave.recordingKey(it)) }
        // At the last wave track, in the foreground or when skipped by hand, playback waits for
        // top-up instead of advancing. An automatic advance in the background falls through to the
        // loop below.
        if (inWave && !repeat && playbackQueue.index == playbackQueue.size - 1 &&
            (foreground.value || !automatic)
        ) {
            val last = playbackQueue.current ?: return
            // The pause and the message happen once per last track; later calls only retry the
            // top-up.
            if (waitingForWave.value != key(last)) {
                waitingForWave.value = key(last)
                player.pause()
                refreshJob?.cancel()
                _state.update { it.copy(player = it.player.copy(isPlaying = false)) }
                _messages.tryEmit("Волна подбирает следующие треки")
            }
            resumeWaveTopUp()
            return
        }
        // in the background, skip tracks that need the YouTube Music client unless a local file exists
        if (automatic && !foreground.value && !_state.value.repeatOne) {
            // The loop is bounded by the queue size, so a queue of YouTube songs without local
            // files ends it, and then only the queue is published.
            for (attempt in 0 until playbackQueue.size) {
                val candidate = playbackQueue.next() ?: return
                if (candidate.source != "YouTubeMusicClient" || library.localFileFor(candidate) != null) {
                    play(candidate)
                    return
                }
            }
            publishQueue()
            return
        }
        // next receives whether the advance was automatic, the repeat-one setting, and whether the
        // queue is outside a wave.
        val next = playbackQueue.next(automatic, _state.value.repeatOne, !inWave) ?: return
        play(next)
    }

    fun playPrevious() {
        if (playbackQueue.isEmpty()) return
        // Restarts the previous song from the beginning.
        val previous = playbackQueue.previous() ?: return
        play(previous, 0L)
    }

    fun playNext() {
        if (playbackQueue.isEmpty()) {
            _messages.tryEmit("Очередь пуста")
            return
        }
        advanceQueue()
    }

    fun playNextInQueue(song: SongInfo) {
        // Unsupported providers are refused unless the song is spoken audio or downloaded.
        if (!ALL_SOURCES.contains(song.source) && !isSpokenAudio(song) && library.localFileFor(song) == null) {
            _messages.tryEmit("Этот провайдер недоступен")
            return
        }
        playbackQueue.insertNext(song)
        publishQueue()
        persistPlayback()
        _messages.tryEmit("Далее: " + (song.songName ?: "трек"))
    }

    fun addToQueue(song: SongInfo) {
        playbackQueue.append(listOf(song))
        publishQueue()
        persistPlayback()
        _messages.tryEmit("В очереди: " + (song.songName ?: "трек"))
    }

    fun addManyToQueue(songs: List<SongInfo>) {
        if (songs.isEmpty()) return
        playbackQueue.append(songs)
        publishQueue()
        persistPlayback()
        _messages.tryEmit("Добавлено в очередь: " + songs.size)
    }

    fun playQueueAt(index: Int) {
        val song = playbackQueue.playAt(index) ?: return
        publishQueue()
        play(song)
    }

    fun moveInQueue(from: Int, to: Int) {
        if (playbackQueue.move(from, to)) {
            publishQueue()
            persistPlayback()
        }
    }

    fun removeFromQueue(index: Int) {
        // wasCurrent is computed before the removal. Afterwards the queue's current item is
        // played, or everything is cleared when none is left.
        val wasCurrent = index == playbackQueue.index
        val removed = playbackQueue.removeAt(index) ?: return
        publishQueue()
        persistPlayback()
        _messages.tryEmit("Убрано из очереди: " + (removed.songName ?: "трек"))
        if (wasCurrent) {
            val next = playbackQueue.current
            if (next == null) clearQueue() else play(next)
        }
    }

    fun clearQueue() {
        // Advancing the generation drops any pending stream or artwork result.
        playGeneration += 1L
        refreshJob?.cancel()
        sessionArtworkJob?.cancel()
        playbackQueue.clear()
        publishQueue()
        player.stop()
        player.clearMediaItems()
        discardPlaybackCheckpoint()
        _state.update { it.copy(player = PlayerUiState()) }
        _messages.tryEmit("Очередь очищена")
    }

    internal fun resumeExternalPlayback() {
        // Acts only when no stream is being resolved and nothing plays.
        if (refreshJob?.isActive != true && !player.isPlaying) {
            togglePlayPause()
        }
    }

    fun togglePlayPause() {
        waitingForWave.value = null
        // The toggle is ignored while a stream is being resolved.
        if (refreshJob?.isActive == true) return
        // After a player error the song is played again from the current position.
        if (player.playerError != null) {
            val song = _state.value.player.song
            if (song != null) play(song, player.currentPosition)
        } else if (player.playWhenReady) {
            player.pause()
        } else if (player.mediaItemCount > 0) {
            runCatching { PlaybackService.start(getApplication<Application>()) }
            // An ended player restarts from 0, and an idle one, for example after
            // stopPausedPlayer, is prepared again.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        } else {
            // With no media loaded, the song in the state is played from its stored position.
            val song = _state.value.player.song
            if (song != null) play(song, _state.value.player.positionMs)
        }
        publishPlayer()
        checkpointPosition()
    }

    fun seekTo(fraction: Float) {
        val duration = player.duration.takeIf { it > 0L } ?: _state.value.player.durationMs
        if (duration > 0L) {
            // Example: 0.5 of a 200,000 ms track seeks to 100,000 ms. With no known duration the
            // seek is skipped, but the state is still published.
            player.seekTo((duration * fraction).toLong())
        }
        publishPlayer(true)
        checkpointPosition()
    }

    fun loadLyrics() {
        val song = _state.value.player.song ?: return
        val key = song.key()
        // Skip if lyrics for this song are already loaded or loading.
        if (lyricsKey == key && (_state.value.isLyricsLoading || _state.value.lyrics != null)) return
        lyricsKey = key
        lyricsJob?.cancel()
        _state.update { it.copy(lyrics = null, isLyricsLoading = true, lyricsError = null) }
        lyricsJob = viewModelScope.launch {
            // Example: "03. Song Name (Official Video)" becomes "Song Name". The leading track
            // number, bracketed tags and trailing tag words are removed.
            val songNameForLyrics = song.songName.orEmpty()
                .replace(Regex("^\\s*\\d+\\s*[\\.\\-)]\\s*"), "")
                .replace(Regex("\\((official|lyrics?|audio|video|hd).*?\\)", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\[(official|lyrics?|audio|video|hd).*?]", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\s+(official|lyrics?|audio|video|hd).*$", RegexOption.IGNORE_CASE), "")
                .trim()
            // Only the first artist is sent. With no title or no artist, nothing is fetched.
            val artistForLyrics = ArtistNames.split(song.singers).firstOrNull().orEmpty()
            if (songNameForLyrics.isBlank() || artistForLyrics.isBlank()) {
                if (lyricsKey == key) _state.update { it.copy(lyrics = null, isLyricsLoading = false) }
                return@launch
            }
            val fetched = withContext(Dispatchers.IO) {
                // Any fetch error leaves the lyrics null.
                runCatching {
                    LyricsFetcher.fetch(song.copy(songName = songNameForLyrics, singers = artistForLyrics), logger)
                }.getOrNull()
            }
            // A newer song may have been requested meanwhile.
            if (lyricsKey != key) return@launch
            _state.update { it.copy(lyrics = fetched, isLyricsLoading = false) }
        }
    }

    // Songs without a YouTube link count as playable unless they look like short previews.
    private fun isPlayable(song: SongInfo, allowPreviews: Boolean): Boolean {
        val hasYouTube = YouTubeMusicClient.watchUrl(song) != null
        // Example: a 30 s track from a preview source counts only when previews are allowed. A
        // length of 0 is treated as unknown and accepted.
        return hasYouTube || allowPreviews || (!isPreviewSource(song.source) && (song.durationSeconds == 0L || song.durationSeconds > 35))
    }

    /** The final search list: playable matching songs of every source, without repeats, ranked and grouped. */
    private fun flatResults(bySource: Map<String, List<SongInfo>>, keyword: String, allowPreviews: Boolean): List<SongInfo> =
        groupSourceVersions(
            bySource.values.flatten()
                .filter { isPlayable(it, allowPreviews) && matchesQuery(it, keyword) }
                .distinctBy { key(it) }
                .rankedFor(keyword),
        )

    private fun matchesQuery(song: SongInfo, keyword: String): Boolean {
        // Only words of 3 characters or more count, and one hit is enough. "a ha" has no such
        // word, so every song matches.
        val words = keyword.lowercase().split(' ').map { it.trim() }.filter { it.length >= 3 }
        if (words.isEmpty()) return true
        val haystack = "${song.songName.orEmpty()} ${song.singers.orEmpty()}".lowercase()
        return words.any { haystack.contains(it) }
    }

    fun widenSearch() {
        // Adds the recommended sources to the active ones and searches again.
        val widened = (_state.value.activeSources + RECOMMENDED_SOURCES).toSet()
        library.setActiveSources(widened)
        _state.update { it.copy(activeSources = widened, canWiden = false) }
        search()
    }

    fun toggleFollow(song: SongInfo) {
        // Several artists open the picker; a single artist is toggled directly.
        val artists = ArtistNames.split(song.singers)
        if (artists.isEmpty()) {
            _messages.tryEmit("У трека нет исполнителя")
        } else if (artists.size > 1) {
            _state.update { it.copy(artistPicker = song) }
        } else {
            toggleFollowName(artists.first())
        }
    }

    fun toggleFollowName(name: String) {
        val clean = name.trim().takeIf { it.isNotEmpty() } ?: return
        val nowFollowing = library.toggleFollowArtist(clean)
        _state.update {
            it.copy(
                followedArtists = library.followedArtists(),
                dislikedArtists = library.dislikedArtists(),
            )
        }
        if (nowFollowing) syncArtistPhotos()
        _messages.tryEmit(if (nowFollowing) "Подписка: $clean" else "Отписка: $clean")
    }

    internal fun hasDislikedArtist(song: SongInfo): Boolean =
        hasDislikedArtist(song, _state.value.dislikedArtists)

    internal fun hasDislikedArtist(song: SongInfo, disliked: Set<String>): Boolean {
        if (disliked.isEmpty()) return false
        // Names are compared case-insensitively after the artist field is split.
        return ArtistNames.split(song.singers).any { artist -> disliked.any { hidden -> hidden.equals(artist, ignoreCase = true) } }
    }

    fun toggleArtistDislike(name: String) {
        // The "NULL" placeholder is never stored as a disliked artist.
        val clean = name.trim().takeIf { it.isNotEmpty() && !it.equals("NULL", ignoreCase = true) } ?: return
        val disliked = library.toggleArtistDislike(clean)
        // The wave is filtered at once with the new set.
        _state.update {
            it.copy(
                followedArtists = library.followedArtists(),
                dislikedArtists = disliked,
                wave = it.wave.filterNot { song -> hasDislikedArtist(song, disliked) },
            )
        }
    }
    fun openArtistPicker(song: SongInfo) = _state.update { it.copy(artistPicker = song) }
    fun closeArtistPicker() = _state.update { it.copy(artistPicker = null) }

    fun searchAlbumOf(song: SongInfo) {
        // Needs an album name. It searches albums by the album and the first artist.
        val album = song.album?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val artist = ArtistNames.split(song.singers).firstOrNull().orEmpty()
        setSearchKind(SearchKind.ALBUMS)
        _state.update { it.copy(artistPicker = null, keyword = "$album $artist".trim()) }
        setTab(FeedTab.SEARCH)
        search()
    }

    fun unfollowArtist(name: String) {
        // Also closes the artist feed if it shows this artist.
        if (library.isFollowing(name)) library.toggleFollowArtist(name)
        _state.update {
            it.copy(
                followedArtists = library.followedArtists(),
                artistFeed = it.artistFeed?.takeUnless { feed -> feed.equals(name, ignoreCase = true) },
            )
        }
    }

    // Caches photos for followed artists first, then for the most liked ones.
    internal fun syncArtistPhotos() {
        if (!foreground.value || !Appearance.showArtistPhotos || photoSyncJob?.isActive == true) return
        // Runs on IO. Followed artists come first, then liked artists ordered by how many likes
        // they have, at most 300 names in all.
        photoSyncJob = viewModelScope.launch(Dispatchers.IO) {
            val followed = library.followedArtists()
            val liked = library.likes()
                .mapNotNull { song -> song.singers?.trim()?.takeIf { it.isNotEmpty() && it != "NULL" } }
                .groupingBy { it }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .map { it.key }
            ArtistPhotos.saveFor(getApplication(), (followed + liked).take(300))
        }
    }

    private fun loadArtistHits(keyword: String) {
        artistHitsJob?.cancel()
        _state.update { it.copy(artistHits = emptyList()) }
        artistHitsJob = viewModelScope.launch { loadArtistHitsFor(keyword) }
    }

    fun findArtist() {
        val name = _state.value.keyword.trim().ifEmpty { null } ?: return
        library.setLastKeyword(name)
        library.pushHistory(name)
        setTab(FeedTab.ARTISTS)
        openArtist(name)
    }

    fun openArtist(name: String) {
        artistJob?.cancel()
        // Incrementing artistGeneration stops callbacks of the previous artist search from
        // writing.
        artistGeneration++
        val generation = artistGeneration
        _state.update {
            it.copy(
                artistFeed = name,
                artistTracks = emptyList(),
                isArtistLoading = true,
            )
        }
        artistJob = viewModelScope.launch {
            val sources = supportedSources(_state.value.activeSources)
            val allowPreviews = allowsPreviews(sources)
            val streamed = java.util.Collections.synchronizedMap(linkedMapOf<String, SongInfo>())
            // awaitConnection is awaited before the client is built.
            MusicProxySelector.awaitConnection()
            val client = buildClient(sources)
            try {
                val results = client.search(
                    keyword = name,
                    timeoutMs = SEARCH_TIMEOUT_MS,
                ) { _, songs ->
                    if (generation != artistGeneration) return@search
                    // Callbacks of an older request return early; the rest keep only playable
                    // songs by this artist.
                    val filtered = songs
                        .filter { isPlayable(it, allowPreviews) }
                        .filter { ArtistIdentity.matches(it, name) }
                    if (filtered.isNotEmpty()) {
                        // The same lock covers the map update and the state update, so streamed
                        // batches are applied one at a time.
                        synchronized(streamed) {
                            filtered.forEach { streamed[it.key()] = it }
                            _state.update { current ->
                                if (generation != artistGeneration) current else {
                                    current.copy(artistTracks = groupSourceVersions(streamed.values.rankedFor(name)))
                                }
                            }
                        }
                    }
                }
                if (generation != artistGeneration) return@launch
                val songs = results.values
                    .flatten()
                    .filter { isPlayable(it, allowPreviews) }
                    .filter { ArtistIdentity.matches(it, name) }
                    .distinctBy { it.key() }
                // The final list replaces the streamed one.
                _state.update {
                    it.copy(
                        artistTracks = groupSourceVersions(songs.rankedFor(name)),
                        isArtistLoading = false,
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (err: Exception) {
                _state.update { it.copy(isArtistLoading = false) }
                _messages.tryEmit("Не удалось обновить: ${err.message}")
            } finally {
                withContext(NonCancellable + Dispatchers.IO) { closeArtistClient(client) }
            }
        }
    }

    fun closeArtist() {
        artistGeneration++
        artistJob?.cancel()
        // The generation change, made before the job is cancelled, makes callbacks still running
        // stop writing.
        _state.update { it.copy(artistTracks = emptyList(), artistFeed = null, isArtistLoading = false) }
    }

    /** Полная остановка: очередь очищается, состояние плеера сбрасывается. */
    fun stop() {
        sourceSelectionJob?.cancel()
        sessionArtworkJob?.cancel()
        playGeneration += 1
        refreshJob?.cancel()
        player.stop()
        player.clearMediaItems()
        playbackQueue.clear()
        publishQueue()
        discardPlaybackCheckpoint()
        _state.update {
            it.copy(player = PlayerUiState())
        }
    }

    /** Скачивание трека по запросу пользователя. */
    fun save(song: SongInfo) {
        save(song, automatic = false)
    }

    internal fun save(
        song: SongInfo,
        automatic: Boolean,
        transferSources: Set<String>? = null,
    ): Job? {
        val trackKey = key(song)
        // A download of this key that is already running is not started twice.
        if (_state.value.saves[trackKey] == SaveState.RUNNING) return null
        // A registered download only updates the status.
        downloads.entryFor(song)?.let { entry ->
            _state.update { it.copy(saves = it.saves + (trackKey to SaveState.DONE)) }
            if (!automatic) {
                _messages.tryEmit("Уже скачано · ${DownloadStore.sizeLabel(entry.totalBytes)}")
            }
            return null
        }
        // Automatic saves stop here when auto-download is off.
        if (automatic && !_state.value.autoDownload) return null
        // Файл уже лежит на устройстве (другая версия, «Все скачанные») —
        // скачивать нечего, только заводим запись, чтобы статус стал «Скачано».
        library.localFileFor(song)?.let { file ->
            val canonical = (library.downloaded() + library.likes()).firstOrNull { track ->
                key(track) == trackKey || track.sameRecording(song)
            }
            // The entry is filed under the key of an already downloaded or liked copy of the same
            // recording when there is one.
            val targetKey = canonical?.let { key(it) } ?: trackKey
            // A file already registered by path is not added again.
            if (downloads.entries().none { it.path == file.absolutePath }) {
                downloads.add(
                    DownloadEntry(
                        key = targetKey,
                        path = file.absolutePath,
                        bytes = file.length(),
                        title = song.songName.orEmpty(),
                        artist = song.singers.orEmpty(),
                        remoteCover = song.coverUrl,
                    ),
                )
            }
            _state.update {
                it.copy(
                    downloads = downloads.entries(),
                    downloadUsedBytes = downloads.usedBytes(),
                    saves = it.saves + (trackKey to SaveState.DONE),
                )
            }
            if (!automatic) _messages.tryEmit("Уже скачано · ${DownloadStore.sizeLabel(file.length())}")
            return null
        }
        // Глобальный (верхний) лимит: не стартуем заведомо нелезущий файл.
        val estimated = (song.fileSizeBytes?.takeIf { it > 0 }
            ?: (song.durationSeconds.toLong() * 40_000L).coerceAtLeast(3_145_728L))
        // When the size is unknown it is estimated at 40,000 bytes per second, at least 3 MiB. 240
        // s gives 9,600,000 bytes; 60 s gives 2,400,000, raised to 3,145,728.
        if (!downloads.canFit(estimated)) {
            if (!automatic) _messages.tryEmit(limitReachedMessage(estimated))
            return null
        }
        _state.update { it.copy(saves = it.saves + (trackKey to SaveState.RUNNING)) }
        val job = viewModelScope.launch {
            try {
                var fileName: String? = null
                var bytes = 0L
                var lyricsFile: File? = null
                var coverFile: File? = null
                var clipFile: File? = null
                withContext(Dispatchers.IO) {
                    val config = clientConfig()
                    // The stream selection is upgraded to higher quality with transferSources only
                    // when MusicRepository.shouldUpgradeStreamSelection says so.
                    val selection = MusicRepository.resolvePlayableStreams(song, config, downloads.downloadLyrics).let { result ->
                        if (MusicRepository.shouldUpgradeStreamSelection(result, transferSources)) {
                            // coroutineScope gives upgradeHighQuality a scope that returns only
                            // after its child jobs finish.
                            kotlinx.coroutines.coroutineScope {
                                MusicRepository.upgradeHighQuality(song, result, this, config, transferSources.orEmpty())
                            }
                        } else {
                            result
                        }
                    }
                    fileName = MusicRepository.downloadBestQuality(
                        source = song,
                        initialStream = selection.resolution,
                        config = config,
                        streamResolver = { quality ->
                            MusicRepository.resolvePlayableUrl(song, quality, config, transferSources ?: _state.value.activeSources.supportedSources())
                        },
                    ) { order, written, total, _ ->
                        _state.updateSaveProgress(
                            trackKey = trackKey,
                            order = order,
                            writtenBytes = written,
                            totalBytes = total,
                            suppressed = automatic,
                        )
                    }
                    // The size is read from the written file, and is 0 when nothing was written.
                    bytes = fileName?.let { File(downloadsDir(getApplication()), it).length() } ?: 0L
                    lyricsFile = selection.lyrics?.let { MusicRepository.saveLrc(getApplication(), it, fileName, song) }
                    fileName?.let { MusicRepository.reapplyTagsFromSource(library, File(downloadsDir(getApplication()), it), song) }
                    if (fileName != null && downloads.downloadCovers) {
                        // The lookup may run long: the last cover it reported is saved when time runs out.
                        val selected = Ref.ObjectRef<ArtworkSources.Cover?>()
                        val cover = withTimeoutOrNull(15_000) { FindBestCover(song, song.coverUrl.orEmpty(), selected)() } ?: selected.element
                        coverFile = cover?.let { SaveCoverFile(this@SearchViewModel, it, trackKey)() }
                    }
                    if (fileName != null && downloads.downloadClips) {
                        val clip = withTimeoutOrNull(CLIP_BUDGET_MS) { resolveClip(song) }?.clip as? ClipSpec.Video
                        clipFile = clip?.let { SaveClipFile(this@SearchViewModel, trackKey, it)() }
                    }
                }
                val extras = listOfNotNull(coverFile, clipFile)
                // Лимит проверяется по реальному размеру, до регистрации файла.
                if (!downloads.canFit(bytes + extras.sumOf { it.length() })) {
                    // The real sizes are checked here: a 9 MB track plus a 1 MB cover needs 10 MB
                    // free under the limit. Otherwise every new file is deleted and the status
                    // becomes FAILED.
                    val msg = limitReachedMessage(bytes)
                    extras.forEach { it.delete() }
                    fileName?.let { MusicRepository.deleteLibraryTrack(getApplication(), it, library) }
                    _state.update { it.copy(saves = it.saves + (trackKey to SaveState.FAILED)) }
                    if (!automatic) _messages.tryEmit(msg)
                    return@launch
                }
                // Пока шло скачивание, запись могла появиться из другого сохранения
                // того же трека: тогда лишнюю копию удаляем.
                val committed = downloads.entryFor(song)
                if (committed != null) {
                    extras.forEach { it.delete() }
                    fileName?.let { MusicRepository.deleteLibraryTrack(getApplication(), it, library) }
                    _state.update {
                        it.copy(
                            downloads = downloads.entries(),
                            downloadUsedBytes = downloads.usedBytes(),
                            saves = it.saves + (trackKey to SaveState.DONE),
                        )
                    }
                    if (!automatic) _messages.tryEmit("Уже скачано · ${DownloadStore.sizeLabel(committed.totalBytes)}")
                    return@launch
                }
                downloads.add(
                    DownloadEntry(
                        key = trackKey,
                        path = fileName?.let { File(downloadsDir(getApplication()), it).absolutePath }.orEmpty(),
                        bytes = bytes,
                        coverPath = coverFile?.absolutePath,
                        coverBytes = coverFile?.length() ?: 0L,
                        lyricsPath = lyricsFile?.absolutePath,
                        lyricsBytes = lyricsFile?.length() ?: 0L,
                        clipPath = clipFile?.absolutePath,
                        clipBytes = clipFile?.length() ?: 0L,
                        title = song.songName.orEmpty(),
                        artist = song.singers.orEmpty(),
                        remoteCover = song.coverUrl,
                    ),
                )
                waveStore.recordLibraryAdd(song)
                _state.update {
                    it.copy(
                        downloads = downloads.entries(),
                        downloadUsedBytes = downloads.usedBytes(),
                        saves = it.saves + (trackKey to SaveState.DONE),
                    )
                }
                if (!automatic) _messages.tryEmit("Сохранено · ${DownloadStore.sizeLabel(bytes)}")
            } catch (error: Throwable) {
                // Throwable is caught so any failure marks the download FAILED, but cancellation
                // is rethrown.
                if (error is CancellationException) throw error
                _state.update { it.copy(saves = it.saves + (trackKey to SaveState.FAILED)) }
                if (!automatic) _messages.tryEmit(error.message ?: "Ошибка скачивания")
            } finally {
                // Automatic jobs remove themselves from automaticJobs whatever the outcome.
                if (automatic) automaticJobs.remove(trackKey)
            }
        }
        if (automatic) automaticJobs[trackKey] = job
        return job
    }

    /** Включить трек и сразу начать его скачивание. */
    fun playAndSave(song: SongInfo) {
        // Starts playback first, then a manual download of the same song.
        play(song)
        save(song)
    }

    fun saveAll() = saveAll(_state.value.results)

    fun saveAll(songs: List<SongInfo>) {
        saveAll(songs, transferSources = null)
    }

    internal fun saveAll(songs: List<SongInfo>, transferSources: Set<String>?): Job = viewModelScope.launch {
        val saves = _state.value.saves
        val pending = withContext(Dispatchers.IO) {
            // Songs already downloading or downloaded are skipped.
            songs.filter { song -> saves[key(song)] != SaveState.RUNNING && downloads.entryFor(song) == null }
        }
        if (pending.isEmpty()) {
            _messages.tryEmit("Всё уже скачано")
            return@launch
        }
        _messages.tryEmit("Скачиваю треков: ${pending.size}…")
        // Два обработчика разбирают общую очередь по одному треку.
        val queue = pending.iterator()
        // Both workers run on the main thread and take the next song only after their previous
        // save finished. A save that returns null is passed over at once.
        repeat(2) {
            launch {
                while (queue.hasNext()) {
                    save(queue.next(), automatic = false, transferSources = transferSources)?.join()
                }
            }
        }
    }

    fun saveAllLikes() = saveAll(_state.value.likes)

    /**
     * In unlimited mode the device itself is full; otherwise the message shows the limit, the free
     * space and the size needed.
     */
    private fun limitReachedMessage(needBytes: Long): String =
        if (downloads.unlimited) {
            "Недостаточно свободного места на устройстве"
        } else {
            "Лимит ${DownloadStore.label(_state.value.downloadLimitBytes)} заполнен: " +
                "свободно ${DownloadStore.sizeLabel(downloads.availableBytes() ?: 0L)}, " +
                "нужно ${DownloadStore.sizeLabel(needBytes)}. Удалите скачанные треки или увеличьте лимит."
        }

    fun toggleLike(song: SongInfo) {
        val liked = library.toggleLike(song)
        val likes = library.likes()
        _state.update { it.copy(likes = likes, likedKeys = versionKeys(likes)) }
        // like records the new like for the wave and may start an automatic download.
        if (liked) {
            like(song)
            syncArtistPhotos() // новый артист в лайках → подтянуть его фото
        } else {
            waveStore.recordUnlike(song)
            _messages.tryEmit("Убрано из «Нравится»")
        }
    }

    fun isLiked(song: SongInfo): Boolean = key(song) in _state.value.likedKeys

    fun removeLike(song: SongInfo) {
        // Removes the like and records the unlike for the wave.
        library.removeLike(key(song))
        waveStore.recordUnlike(song)
        val likes = library.likes()
        _state.update { it.copy(likes = likes, likedKeys = versionKeys(likes)) }
    }

    fun clearHistory() {
        library.clearHistory()
        _state.update { it.copy(history = emptyList()) }
    }

    /** Лёгкая подстройка волны по оценке текущего трека: из ближайших трёх
     * треков очереди на следующую позицию поднимается самый подходящий. */
    private fun adaptUpcomingWave(song: SongInfo, liked: Boolean) {
        // Acts only for the current song in an unshuffled queue, and only when that song belongs
        // to the wave.
        if (playbackQueue.shuffle || playbackQueue.current?.let(::key) != key(song)) return
        val loadedKeys = _state.value.wave.mapTo(HashSet(), ::key)
        if (key(song) !in loadedKeys) return
        val currentIndex = playbackQueue.index
        val candidates = playbackQueue.items.drop(currentIndex + 1).take(3)
        // Needs at least two upcoming tracks, all of them from the wave.
        if (candidates.size < 2 || candidates.any { key(it) !in loadedKeys }) return
        val likedGenres = Wave.inferGenres(song)
        val likedArtists = Wave.artistNames(song.singers)
        // The sign flip makes a like pick the highest affinity and a dislike the lowest. Scores
        // [0, 3, 1] pick offset 1 after a like, while [0, −3, −1] pick offset 0, which moves
        // nothing.
        val target = candidates.indices.maxByOrNull { offset ->
            affinity(likedArtists, likedGenres, candidates[offset]) *
                if (liked) 1 else -1
        } ?: return
        if (target > 0 && playbackQueue.move(currentIndex + 1 + target, currentIndex + 1)) {
            publishQueue()
            persistPlayback()
        }
    }

    // Score of a track for the upcoming wave: 2 for a matching artist, 1 for a matching genre.
    private fun affinity(artists: List<String>, genres: List<Genre>, track: SongInfo): Int =
        (if (Wave.matchesAnyArtist(track.singers, artists)) 2 else 0) +
            (if (Wave.inferGenres(track).any { it in genres }) 1 else 0)

    fun like(song: SongInfo) {
        // Does not change the library; toggleLike calls this after adding the like.
        adaptUpcomingWave(song, true)
        waveStore.recordLike(song)
        enrichMetadata(song)
        if (_state.value.autoDownload) {
            save(song, true)
        }
        _messages.tryEmit("В «Нравится» · учтено в вашей волне")
    }

    fun dislike(song: SongInfo) {
        adaptUpcomingWave(song, false)
        waveStore.recordDislike(song)
        // The disliked recording leaves the shown wave at once.
        _state.update { state ->
            state.copy(wave = state.wave.filter { Wave.recordingKey(it) != Wave.recordingKey(song) })
        }
        _messages.tryEmit("Будем предлагать этот трек и его автора реже")
    }

    fun likeCurrent(): Unit? = _state.value.player.song?.let { toggleLike(it) }

    fun dislikeCurrent() {
        val song = _state.value.player.song ?: return
        dislike(song)
        // The current song is disliked and then skipped.
        advanceQueue()
    }

    fun setGenreWeight(genreId: String, value: Float) {
        waveStore.putCoefficient(genreId, value)
        // The value in state is clamped to 0..2, so 2.5 shows as 2.
        _state.update { state ->
            state.copy(coefficients = state.coefficients + (genreId to value.coerceIn(0f, 2f)))
        }
    }

    fun openClips() {
        // Clips follow the playback queue, falling back to the wave and then to likes.
        val items = playbackQueue.items.ifEmpty {
            _state.value.wave.ifEmpty { _state.value.likes }
        }
        if (items.isEmpty()) {
            _messages.tryEmit("Сначала включите музыку — клипы идут по очереди")
            return
        }
        val current = _state.value.player.song
        // Starts at the playing song when it is in the list, otherwise at 0.
        val index = current?.let { song ->
            items.indexOfFirst { it.key() == song.key() }.takeIf { it >= 0 }
        } ?: 0
        _state.update { it.copy(clips = ClipUiState(items, index)) }
        loadClip(index)
    }

    fun closeClips() {
        clipJob?.cancel()
        _state.update { it.copy(clips = ClipUiState()) }
    }

    fun clipsNext() {
        val clips = _state.value.clips.clips
        if (clips.isEmpty()) return
        // mod wraps around: from the last of 5 clips, next goes to 0, and previous from 0 gives
        // (−1).mod(5) = 4.
        loadClip((_state.value.clips.index + 1).mod(clips.size))
    }

    fun clipsPrevious() {
        val clips = _state.value.clips.clips
        if (clips.isEmpty()) return
        loadClip((_state.value.clips.index - 1).mod(clips.size))
    }

    fun retryClip() {
        loadClip(_state.value.clips.index)
    }

    private fun loadClip(index: Int) {
        val clips = _state.value.clips.clips
        val song = clips.getOrNull(index) ?: return
        clipJob?.cancel()
        _state.update {
            it.copy(clips = it.clips.copy(index = index, resolution = null, isLoading = true, error = null))
        }
        clipJob = viewModelScope.launch {
            val local = withContext(Dispatchers.IO) { resolveLocalClipFile(song) }
            // A downloaded clip needs no resolver.
            val resolution = if (local != null) {
                ClipResolution(ClipSpec.Video(local.toURI().toString(), "Скачано"))
            } else {
                withTimeoutOrNull(CLIP_BUDGET_MS) { resolveClip(song) }
            }
            // Ignore the result if the user has moved on to another clip meanwhile.
            if (_state.value.clips.index != index) return@launch
            if (_state.value.clips.song?.key() != song.key()) return@launch

            // The last attempt explains the failure unless its result is "ок".
            val failure = resolution?.attempts?.lastOrNull()?.takeIf { it.result != "ок" }
            _state.update { state ->
                val error = when {
                    resolution == null -> "Клип не загрузился вовремя"
                    failure != null -> "${failure.provider}: ${failure.result}. Показана обложка."
                    else -> null
                }
                state.copy(clips = state.clips.copy(resolution = resolution, isLoading = false, error = error))
            }

            // The next clip is resolved ahead of time in a separate job.
            val next = clips.getOrNull((index + 1).mod(clips.size))
            if (next != null) {
                viewModelScope.launch { resolveClipResult(next) }
            }
        }
    }

    fun importYandexMusic() {
        TransferForegroundService.startYandex(getApplication<Application>())
    }

    internal fun importYandexMusicInternal(onFinished: () -> Unit) {
        // onFinished is called on every path, including both early returns.
        if (_state.value.isImporting) {
            onFinished()
            return
        }
        val token = library.yandexToken
        if (token.isBlank()) {
            _messages.tryEmit("Вставьте токен Яндекс Музыки в настройках")
            onFinished()
            return
        }
        _state.update { it.copy(isImporting = true, importReport = null, importProgress = "Яндекс: подключаемся") }
        viewModelScope.launch {
            val yandex = runCatching { YandexMusicLibrary(token, logger) }.getOrNull()
            if (yandex == null) {
                _state.update {
                    it.copy(
                        importReport = YandexImportReport("", error = "Не удалось создать клиент Яндекса"),
                        isImporting = false,
                        importProgress = ""
                    )
                }
                onFinished()
                return@launch
            }
            try {
                try {
                    // The library load gets 45 s. No answer counts as an auth failure with its own
                    // message.
                    val data = withTimeoutOrNull(45_000) {
                        LoadYandexLibraryCall(yandex)()
                    } ?: throw YandexAuthException("Яндекс не ответил вовремя")
                    val client = buildClient(_state.value.activeSources.supportedSources())
                    try {
                        // At most three searches run at the same time.
                        val slots = Semaphore(3)
                        val report = YandexImporter.match(
                            data,
                            { track -> SearchYandexTrackWithSlots(slots, client)(track) },
                            onProgress = { done, total ->
                                _state.update { it.copy(importProgress = "Яндекс: $done из $total") }
                            }
                        )
                        // Saving runs on IO. Its failure is attached to the report instead of
                        // failing the whole import.
                        val applied = withContext(Dispatchers.IO) { runCatching { applyImport(report) } }
                        applied.exceptionOrNull()?.let { exception ->
                            _state.update {
                                it.copy(
                                    importReport = report.copy(
                                        error = exception.message ?: "Перенос получен, но сохранить его не удалось"
                                    )
                                )
                            }
                        }
                    } finally {
                        // Errors while closing the client are ignored.
                        runCatching { withContext(Dispatchers.IO) { client.closeClient() } }
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Throwable) {
                    _state.update {
                        it.copy(
                            importReport = YandexImportReport("", error = exception.message ?: "Импорт не удался")
                        )
                    }
                    _messages.tryEmit(exception.message ?: "Импорт не удался")
                }
            } finally {
                runCatching { yandex.close() }
                // The import flags are reset and onFinished is called whatever happened.
                _state.update { it.copy(importProgress = "", isImporting = false) }
                onFinished()
            }
        }
    }

    internal fun applyImport(report: YandexImportReport) {
        // Only exact matches become likes. addLike returning false is counted as a duplicate.
        val exactLiked = report.liked.mapNotNull { match ->
            match.song?.takeIf { match.confidence == MatchConfidence.EXACT }
        }
        var likedAdded = 0
        var skipped = 0
        exactLiked.forEach { song -> if (library.addLike(song)) likedAdded++ else skipped++ }

        var playlistsAdded = 0
        // Creates one playlist per imported entry from its exact matches, unless a playlist with that name exists.
        fun importNamed(source: List<Pair<String, List<ImportMatch>>>, prefix: String) {
            source.forEach { (title, matches) ->
                val songs = matches.filter { it.confidence == MatchConfidence.EXACT }
                    .mapNotNull { it.song }
                    .distinctBy { it.key() }
                if (songs.isNotEmpty()) {
                    val name = prefix + title
                    // A playlist with the same name, ignoring case, is not created again.
                    if (library.playlists().none { it.name.equals(name, ignoreCase = true) }) {
                        library.savePlaylists(library.playlists() + MusicPlaylist(UUID.randomUUID().toString(), name, songs))
                        playlistsAdded++
                    }
                }
            }
        }

        importNamed(report.playlists, "Яндекс · ")
        importNamed(report.albums, "Яндекс · Альбом · ")

        // Doubtful matches go into one review playlist, created only if no playlist has that name
        // yet.
        val doubtful = (report.liked + report.playlists.flatMap { it.second } + report.albums.flatMap { it.second })
            .filter { it.confidence == MatchConfidence.DOUBTFUL }
            .mapNotNull { it.song }
            .distinctBy { it.key() }
        if (doubtful.isNotEmpty() &&
            library.playlists().none { it.name == "Перенос · требует проверки" }
        ) {
            library.savePlaylists(
                library.playlists() + MusicPlaylist(UUID.randomUUID().toString(), "Перенос · требует проверки", doubtful)
            )
            playlistsAdded++
        }

        // Calls toggleFollowArtist only for artists not yet followed and counts the calls that return true.
        val followed = report.artists.count { !library.isFollowing(it) && library.toggleFollowArtist(it) }
        val finalReport = report.copy(
            addedTracks = likedAdded,
            addedPlaylists = playlistsAdded,
            followedArtists = followed,
            skippedDuplicates = skipped
        )
        // The state is re-read from the library once all changes are stored.
        _state.update {
            it.copy(
                playlists = library.playlists(),
                likes = library.likes(),
                followedArtists = library.followedArtists(),
                likedKeys = library.likes().versionKeys(),
                importReport = finalReport
            )
        }
        _messages.tryEmit(
            "Перенос: ${finalReport.exact} точных, ${finalReport.doubtful} под вопросом, ${finalReport.unmatched} не найдено"
        )
    }

    fun dismissImportReport() {
        _state.update { it.copy(importReport = null) }
    }

    fun syncPlaylist(id: String) {
        val playlist = library.playlists().firstOrNull { it.id == id } ?: return
        // Only playlists with a sync link are imported again, through the transfer service.
        playlist.syncUrl?.let { importPlaylistLink(it, syncId = id) }
    }

    fun refreshReleases(force: Boolean = false) {
        if (!foreground.value) return
        if (releasesJob?.isActive == true) return
        // Runs only while the UI is visible, not already running and not during another import.
        val current = _state.value.playlists.firstOrNull { it.id == RELEASES_ID }
        // The releases playlist is considered stale after 12 hours.
        val stale = current == null || current.tracks.isEmpty() ||
            System.currentTimeMillis() - current.lastSyncedAt > RELEASES_TTL_MS
        if (!force && !stale) return
        if (_state.value.isImporting) return
        releasesJob = importPlaylistLinkInternal(
            RELEASES_URL,
            false,
            RELEASES_ID,
            quiet = true
        )
    }

    /**
     * Refreshes the chart playlists while the app is in foreground. A chart is only fetched again
     * when it is missing, empty or older than 6 h, unless [force] is set; a failed or empty fetch
     * keeps the previous snapshot untouched.
     */
    fun refreshCharts(force: Boolean = false) {
        if (!foreground.value) return
        if (chartsJob?.isActive == true) return
        chartsJob = viewModelScope.launch(Dispatchers.IO) {
            for (chart in CHARTS) {
                val existing = library.playlists().firstOrNull { it.id == chart.id }
                val fresh = existing != null && existing.tracks.isNotEmpty() &&
                    System.currentTimeMillis() - existing.lastSyncedAt <= CHARTS_TTL_MS
                if (force || !fresh) {
                    // Each chart gets its own Deezer client, closed in finally.
                    val client = DeezerMusicClient(clientConfig())
                    val tracks = try {
                        // Prefer an exact title match, then a Deezer-owned playlist containing the
                        // query, then any playlist whose title contains the query.
                        val collections = client.searchCollections(chart.query, CollectionKind.PLAYLIST, 10)
                        val best = collections.firstOrNull { it.title.equals(chart.query, ignoreCase = true) }
                            ?: collections.firstOrNull { it.title.contains(chart.query, true) && (it.owner ?: "").contains("Deezer", true) }
                            ?: collections.firstOrNull { it.title.contains(chart.query, true) }
                        best?.let { client.collectionTracks(it) }.orEmpty()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        emptyList()
                    } finally {
                        runCatching { client.close() }
                    }
                    // A real fetch failure / empty result keeps the previous snapshot untouched.
                    if (tracks.isNotEmpty()) withContext(Dispatchers.Main.immediate) { RefreshChartsUpdate(this@SearchViewModel, chart, tracks)() }
                }
            }
        }
    }

    /** Hands the playlist link to the transfer service. */
    fun importPlaylistLink(rawLink: String, download: Boolean = false, syncId: String? = null) {
        TransferForegroundService.startPlaylist(getApplication(), rawLink, download, syncId)
    }

    /**
     * Imports the playlist behind the first link in [rawLink] through [ImportPlaylistLinkInternalLambda].
     * A quiet run (chart and release refreshes) leaves the import flags and messages alone.
     */
    internal fun importPlaylistLinkInternal(
        rawLink: String,
        download: Boolean = false,
        syncId: String? = null,
        onFinished: () -> Unit = {},
        quiet: Boolean = false,
    ): Job? {
        // The first http(s) run in the text is used, without trailing punctuation: a link followed
        // by ")." loses both characters. Without a link, the trimmed text is tried.
        val link = Regex("https?://[^\\s<>]+", RegexOption.IGNORE_CASE)
            .find(rawLink)
            ?.value
            ?.trimEnd('.', ',', ';', ')', ']', '»', '"')
            ?: rawLink.trim()
        if (link.isEmpty()) {
            onFinished()
            return null
        }
        // Quiet runs may overlap a user import; loud ones are refused while an import runs.
        if (!quiet && _state.value.isImporting) {
            _messages.tryEmit("Импорт уже идёт")
            onFinished()
            return null
        }
        if (!quiet) {
            _state.update {
                it.copy(
                    isImporting = true,
                    importProgress = "Ссылка: читаем плейлист",
                    linkImportResult = null,
                    linkImportRetryId = null,
                )
            }
        }
        return viewModelScope.launch {
            ImportPlaylistLinkInternalLambda(quiet, this@SearchViewModel, syncId, link, download, onFinished).run()
        }
    }

    internal fun updatePendingTransfer(id: String, pending: PendingPlaylistTransfer?) {
        val current = _state.value.pendingPlaylistTransfers
            .filterNot { it.playlistId == id }
        // The new entry goes first and replaces any entry for the same playlist. null removes the
        // entry and clears the retry ids that pointed to it.
        val updated = listOfNotNull(pending) + current
        library.savePendingPlaylistTransfers(updated)
        _state.update {
            it.copy(
                pendingPlaylistTransfers = updated,
                linkImportRetryId = it.linkImportRetryId.takeUnless { retryId -> retryId == id && pending == null },
                openTransferRetryId = it.openTransferRetryId.takeUnless { retryId -> retryId == id && pending == null },
            )
        }
        TransferForegroundService.updateRetryNotification(getApplication(), id, pending)
    }

    fun openTransferRetry(id: String) {
        if (_state.value.pendingPlaylistTransfers.any { it.playlistId == id }) {
            _state.update { it.copy(openTransferRetryId = id, transferRetryMessage = null) }
        }
    }

    fun closeTransferRetry() {
        _state.update { it.copy(openTransferRetryId = null) }
    }

    fun retryPlaylistTransfer(id: String) {
        if (!_state.value.isImporting) {
            TransferForegroundService.startRetry(getApplication(), id)
        }
    }

    // Searches again for the tracks a pending playlist transfer still misses, adds the found ones
    // to the playlist and optionally downloads them; onFinished runs in every case.
    internal fun retryPlaylistTransferInternal(id: String, onFinished: () -> Unit) {
        val pending = _state.value.pendingPlaylistTransfers.firstOrNull { it.playlistId == id }
        if (pending == null || _state.value.isImporting) {
            onFinished()
            return
        }
        _state.update {
            it.copy(
                isSearching = true,
                progressText = "Ищем пропущенные треки…",
                transferRetryMessage = null,
            )
        }
        viewModelScope.launch {
            var failure: Throwable? = null
            try {
                val sources = supportedSources(_state.value.activeSources)
                // matched lines up with pending.tracks, with null for tracks still not found.
                val matched = resolvePlayable(pending.tracks, null, sources, false)
                // The transfer may have been removed while searching; in that case nothing is
                // changed.
                if (_state.value.pendingPlaylistTransfers.any { it.playlistId == id }) {
                    val found = matched.filterNotNull()
                    val missing = pending.tracks.filterIndexed { i, _ -> matched[i] == null }
                    if (found.isNotEmpty()) {
                        val all = library.playlists()
                        val target = all.find { it.id == id }
                            ?: MusicPlaylist(id, pending.name, syncUrl = pending.url)
                        val keys = target.tracks.mapTo(HashSet(), ::key)
                        // HashSet.add returns false for keys already present, so only new tracks
                        // are appended.
                        val added = found.filter { keys.add(key(it)) }
                        val updated = target.copy(tracks = target.tracks + added, lastSyncedAt = System.currentTimeMillis())
                        // A deleted playlist is recreated from the transfer's name and link.
                        updatePlaylists(if (target.id in all.map(MusicPlaylist::id)) all.map { if (it.id == id) updated else it } else all + updated)
                    }
                    val current = _state.value.linkImportRetryId == id
                    updatePendingTransfer(
                        id,
                        pending.copy(tracks = missing).takeIf { missing.isNotEmpty() },
                    )
                    val message = "Найдено ${found.size} из ${pending.tracks.size}" +
                        if (missing.isEmpty()) " · перенос завершён" else " · осталось ${missing.size}"
                    _state.update {
                        it.copy(
                            linkImportResult = if (current) message else it.linkImportResult,
                            transferRetryMessage = if (it.openTransferRetryId == id) message else it.transferRetryMessage,
                        )
                    }
                    _messages.tryEmit(message)
                    if (pending.download && found.isNotEmpty()) {
                        _state.update {
                            it.copy(
                                progressText = "Скачиваем найденные треки…",
                            )
                        }
                        saveAll(found, sources).join()
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                val message = "Повторный поиск не удался. Попробуйте ещё раз"
                _state.update {
                    if (it.openTransferRetryId == id) it.copy(transferRetryMessage = message) else it
                }
                _messages.tryEmit(message)
            } catch (other: Throwable) {
                // Errors that are not Exceptions are rethrown after the cleanup below.
                failure = other
            } finally {
                _state.update { it.copy(isSearching = false, progressText = "") }
                onFinished()
            }
            failure?.let { throw it }
        }
    }

    suspend fun parsePlaylistLink(link: String): ParsedLink {
        // Needs a full URL. The link then picks one of these paths: YouTube, Deezer, a Yandex or
        // Spotify profile, a Spotify link, or the Yandex client as fallback.
        val url = link.toHttpUrlOrNull() ?: return ParsedLink(title = "", error = "Нужна полная ссылка https:// на профиль или плейлист")
        val youtubePlaylist = YouTubeMusicClient.playlistId(link)
        if (youtubePlaylist != null || YouTubeMusicClient.videoId(link) != null) {
            val client = YouTubeMusicClient(clientConfig())
            try {
                if (youtubePlaylist != null) {
                    val (title, tracks) = client.resolvePlaylist(youtubePlaylist)
                    return ParsedLink(title = "YouTube Music · $title", tracks = tracks)
                }
                val track = client.resolve(link)
                return ParsedLink(title = track?.songName ?: "YouTube Music", tracks = listOf(track).filterNotNull())
            } finally {
                client.close()
            }
        }
        val parts = url.pathSegments.filter { it.isNotEmpty() }
        if (url.host in setOf("deezer.com", "www.deezer.com", "m.deezer.com")) {
            // The last path segment must be numeric and follow "playlist".
            val id = parts.lastOrNull()?.takeIf { segment ->
                segment.toLongOrNull() != null && parts.dropLast(1).lastOrNull() == "playlist"
            } ?: return ParsedLink(title = "", error = "Нужна ссылка на плейлист Deezer")
            val client = DeezerMusicClient(clientConfig())
            try {
                val collection = MusicCollection(client.source, id, CollectionKind.PLAYLIST, "Deezer · $id", null, null, 0)
                val title = collection.title
                val tracks = client.collectionTracks(collection)
                return ParsedLink(title = title, tracks = tracks)
            } finally {
                client.close()
            }
        }
        // A Yandex profile link has exactly two path segments, the first being "users".
        val yandexProfile = url.host.startsWith("music.yandex.") && parts.size == 2 && parts[0] == "users"
        val spotifyProfile = url.host == "open.spotify.com" && parts.contains("user")
        if (yandexProfile || spotifyProfile) {
            val urls = if (yandexProfile) {
                val client = YandexMusicClient(clientConfig())
                try {
                    client.profilePlaylistUrls(link)
                } finally {
                    client.close()
                }
            } else {
                SpotifyProfileSync.playlistUrls(link, library.spotifyToken)
            }
            if (urls.isEmpty()) return ParsedLink(title = "Профиль", error = "В профиле нет доступных публичных плейлистов")

            // Collects the tracks of every playlist in the profile; the first failing playlist aborts the import.
            val all = mutableListOf<SongInfo>()
            // Each profile playlist is parsed recursively, and the first error ends the whole
            // profile import.
            urls.forEachIndexed { index, playlistUrl ->
                _state.update { it.copy(importProgress = "Профиль: плейлист ${index + 1} из ${urls.size}") }
                val parsed = parsePlaylistLink(playlistUrl)
                parsed.error?.let { return ParsedLink(title = "Профиль", error = it) }
                all += parsed.tracks
            }
            val title = if (yandexProfile) "Яндекс · профиль ${parts.last()}" else "Spotify · профиль"
            return ParsedLink(title = title, tracks = all.distinctBy { it.key() })
        }
        if (url.host == "open.spotify.com") {
            return when (val parsed = SpotifyLinkParser.parse(link, logger)) {
                is SpotifyParseResult.Failure ->
                    ParsedLink(title = "Spotify", error = parsed.message)
                is SpotifyParseResult.Success -> {
                    val link = parsed.link
                    // With a token, a playlist is fetched in full; otherwise the tracks from the
                    // parsed link are used.
                    val spotifyTracks = if (library.spotifyToken.isNullOrBlank() || link.kind != "playlist") {
                        link.tracks
                    } else {
                        SpotifyProfileSync.tracks(link.id, library.spotifyToken)
                    }
                    ParsedLink(
                        title = "Spotify · ${link.name}",
                        tracks = spotifyTracks.map { track ->
                            SongInfo(
                                source = "SpotifyMusicClient",
                                rawData = mapOf("link" to link.id),
                                songName = track.title,
                                singers = track.artists.takeIf { it.isNotBlank() },
                                album = track.album.takeIf { it.isNotBlank() },
                                durationSeconds = track.durationSeconds,
                                duration = SongInfo.formatDuration(track.durationSeconds),
                                coverUrl = track.coverUrl,
                                identifier = "sp_${track.id}"
                            )
                        }
                    )
                }
            }
        }
        val fallback = if (link.contains("yandex", ignoreCase = true)) "Яндекс" else "Плейлист"
        // Other links go to the Yandex client, and the first track's playlistTitle names the
        // import.
        val client = MusicClient(listOf("YandexMusicClient"), clientConfig())
        val tracks = try {
            client.parsePlaylist(link)
        } finally {
            runCatching { client.close() }
        }
        val playlistName = tracks.firstOrNull()?.rawData?.get("playlistTitle") as? String
        val title = if (playlistName.isNullOrBlank()) fallback else "$fallback · $playlistName"
        return ParsedLink(title = title, tracks = tracks)
    }

    override fun onCleared() {
        // Listening is settled before the final snapshot, so its statistics are kept.
        settleListening()
        persistPlayback()
        // The writer coroutine ends with viewModelScope before this runs, so the final snapshot is
        // written here directly.
        val finalSnapshot = playbackCheckpoint
        if (finalSnapshot == null) library.clearPlayback()
        else library.savePlayback(
            finalSnapshot.queue, finalSnapshot.index, finalSnapshot.positionMs, finalSnapshot.history,
            finalSnapshot.shuffle, finalSnapshot.sourceTitle,
        )
        positionJob?.cancel()
        // Closing the channel and the metadata client ends their use. The listener and hooks
        // removed below keep anything else from calling into this ViewModel.
        playbackWrites.close()
        metadataClient.close()
        player.removeListener(playerListener)
        PlayerHolder.next = null
        PlayerHolder.previous = null
        PlayerHolder.videoState = null
        PlayerHolder.videoQuality = null
        PlayerHolder.togglePlayback = null
        PlayerHolder.setVideoForeground = null
        // Only release the player when no media session still holds it
        if (PlayerHolder.session == null && PlayerHolder.player === player) {
            player.release()
            PlayerHolder.player = null
        }
        super.onCleared()
    }
}
