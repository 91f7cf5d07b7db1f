package com.alsalin.android

import android.app.Application
import android.util.Log
import android.util.LruCache
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.VerticalClipResolver
import com.alsalin.core.source.TrackGenreClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import music.control.ResolvedVideo

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private var artistGeneration = 0
    private var artistHitsJob: Job? = null
    private var artistJob: Job? = null
    private var brokenInRow = 0
    private var canvasJob: Job? = null
    private var chartsJob: Job? = null
    private var clipJob: Job? = null

    /**
     * Volatile so a resolver assigned on one thread is visible to readers on other threads without
     * a lock.
     */
    @Volatile
    private var clipResolverInstance: VerticalClipResolver? = null
    private var collectionJob: Job? = null
    private var exactPlaybackVersion = false
    private var listenedMs = 0L
    private var listeningRecorded = false
    private var lyricsJob: Job? = null
    internal var lyricsKey: String? = null
    private var lyricsSearchJob: Job? = null
    private var pendingVideo: Deferred<ResolvedVideo>? = null
    private var photoSyncJob: Job? = null
    private var playGeneration = 0L
    private var positionJob: Job? = null
    private var qobuzRefreshCanFallBack = false
    private var qualityJob: Job? = null
    internal var refreshAttempted = false
    private var refreshJob: Job? = null
    private var releasesJob: Job? = null
    private var sessionArtworkJob: Job? = null
    private var sourceSelectionJob: Job? = null
    private var tasteEpoch = 0
    private var topUpJob: Job? = null

    /** The video being resolved ahead of time, keyed by the track it belongs to. */
    private var upcomingVideo: Pair<String, Job>? = null
    private var upcomingYoutube: UpcomingYoutube? = null
    private var visualLightweight = false
    private var visualTrackKey: String? = null
    internal var waveEpoch = 0
    private var waveJob: Job? = null
    private var youtubeImportJob: Job? = null
    private var youtubeOAuthJob: Job? = null

    internal val waveStore = WaveStore(application)

    private val similarArtists = SimilarArtists(application, Catalogue.apple)

    /**
     * Declared before restoredPlayback and _state, which both read from it while initializing.
     */
    internal val library = LibraryStore(application)

    internal val downloads = DownloadStore(application)

    internal var waveSessionKeys: Set<String> = emptySet()
    internal val waitingForWave = MutableStateFlow<String?>(null)
    internal val metadataClient = TrackGenreClient()
    /**
     * One permit means at most one metadata lookup runs at a time, and the others suspend until it
     * is released.
     */
    internal val metadataSlots = Semaphore(1)
    /**
     * Downloads are serialized the same way, one at a time.
     */
    internal val downloadSlots = Semaphore(1)
    /**
     * Concurrent map because coroutines on different threads add and remove jobs without a shared
     * lock.
     */
    internal val automaticJobs: MutableMap<String, Job> = ConcurrentHashMap()
    private var lastListeningTick = 0L
    internal val foreground = MutableStateFlow(false)
    /**
     * Read once at construction, and it must stay above _state, which takes its starting values
     * from it. Kotlin runs property initializers in declaration order, so if this moved lower it
     * would still be null there and the restore would be skipped without any error.
     */
    private val restoredPlayback: LibraryStore.PlaybackSnapshot? = library.restorePlayback()
    internal val playbackQueue = PlaybackQueue()
    private val _playerProgress = MutableStateFlow(0f)
    private val playerProgress: StateFlow<Float> = _playerProgress

    @Suppress("SpellCheckingInspection")
    internal val _state = MutableStateFlow(
        MusicUiState(
            cloudSyncEnabled = library.cloudSyncEnabled,
            library = library.songs,
            artwork = restoredPlayback?.artwork.orEmpty(),
            playerSong = restoredPlayback?.song,
            playerQueue = restoredPlayback?.queue.orEmpty(),
            shuffle = restoredPlayback?.shuffle == true,
            sleepUntilMs = restoredPlayback?.sleepUntilMs ?: 0L,
            user = restoredPlayback?.user ?: UserSettings(),
        ),
    )
    private val state: StateFlow<MusicUiState> = _state.asStateFlow()

    /**
     * Without replay, messages emitted while nothing collects are dropped. With a collector, up to
     * 24 can queue behind it before emit suspends and tryEmit fails.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 24)
    private val messages: SharedFlow<String> = _messages.asSharedFlow()

    internal val logger = SearchLogger(application, if (BuildConfig.DEBUG) Log.DEBUG else Log.INFO)

    private val playerListener = PlayerListener(
        foregroundState = foreground,
        markPlaying = ::markListening,
        checkpointPlayback = ::checkpointPlayback,
        nextSong = ::next,
        onInsecureOutput = ::reportInsecurePlaybackOutput,
        previousSong = ::previous,
        onManualStop = ::rememberManualStop,
    )

    /**
     * ExoPlayer binds to the looper of the thread that builds it, so it has to be called from that
     * thread afterwards.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()

    /** Conflated: only the latest snapshot still needs writing. */
    private val playbackWrites = Channel<LibraryStore.PlaybackSnapshot>(Channel.CONFLATED)
    private var playbackCheckpoint: LibraryStore.PlaybackSnapshot? = null
    private var lastPositionSaveMs = 0L

    internal val waveCharts = ConcurrentHashMap<String, List<SongInfo>>()
    internal val nextChartRefresh = ConcurrentHashMap<String, Long>()
    /**
     * When a 257th URL is added, the least recently used one is evicted.
     */
    internal val bestArtworkUrls = LruCache<String, String>(256)
}
