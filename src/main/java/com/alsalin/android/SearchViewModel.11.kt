package com.alsalin.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientConfig
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    private val library = LibraryStore(application.applicationContext)
    private val playbackQueue = PlaybackQueue()
    private var waveJob: Job? = null
    private var topUpJob: Job? = null
    private var waveEpoch = 0
    private var waveSessionKeys: Set<String> = emptySet()
    private val similarArtists = SimilarArtists()


    private suspend fun fallbackWave(): List<SongInfo> {
        val (owned, profile) = computeTaste()
        // Only artists with a positive score admit tracks beyond the owned ones.
        val artists = profile.artists.filterValues { it > 0 }.keys
        val approved = owned.map { Wave.recordingKey(it) }.toSet()
        // Tracks already stored locally are left out, as are tracks from disliked artists or
        // unknown sources.
        val candidates = _state.value.wave.filter { s ->
            !hasDislikedArtist(s) &&
                s.source in ALL_SOURCES &&
                library.localFileFor(s) == null &&
                (Wave.recordingKey(s) in approved || Wave.matchesAnyArtist(s.singers, artists))
        }
        return Wave.rank(
            candidates, profile.genres, profile.artists, profile.history,
            penalties = profile.penalties, artistAffinity = profile.tagAffinity, likedKeys = profile.likedKeys,
        )
    }

    private suspend fun computeTaste(): Pair<List<SongInfo>, TasteProfile> {
        // Library reads run on IO, and the CPU-bound profile build runs on Default.
        val (saved, libraryTracks, likesSnapshot) = withContext(Dispatchers.IO) {
            // Треки из собственных плейлистов, без новинок и чартов.
            val shared = setOf("xxw-new-releases") + CHARTS.map(ChartDef::id)
            val savedTracks = library.playlists()
                .filter { it.id !in shared }
                .flatMap { it.tracks }
            Triple(savedTracks, library.downloaded(), library.likes())
        }
        return withContext(Dispatchers.Default) { buildTasteProfile(likesSnapshot, saved, libraryTracks) }
    }

    private fun resumeWaveTopUp() {
        // Nothing resumes while a top-up or a wave build is still running.
        if (
            topUpJob?.isActive == true ||
            waveJob?.isActive == true
        ) return
        val waveKeys = waveSessionKeys.ifEmpty { _state.value.wave.mapTo(HashSet(), Wave::recordingKey) }
        // Top-up resumes only while the queue still holds a track from the wave. Without the
        // stored session keys, the keys of the current wave are used.
        if (waveKeys.isEmpty() || playbackQueue.items.none { Wave.recordingKey(it) in waveKeys }) return
        waveSessionKeys = waveKeys
        launchWaveTopUp(waveEpoch, null)
    }

    private val waveCharts = ConcurrentHashMap<String, List<SongInfo>>()
    private val nextChartRefresh = ConcurrentHashMap<String, Long>()

    private fun refreshWaveCharts(sources: Set<String>, config: MusicClientConfig) {
        sources.forEach { source ->
            val now = SystemClock.elapsedRealtime()
            // Checking and setting the deadline under one lock keeps two callers from launching
            // two loads for the same source.
            synchronized(nextChartRefresh) {
                // Чарт источника обновляется не чаще раза в пять минут.
                if ((nextChartRefresh[source] ?: 0L) <= now) {
                    // The deadline is set before the load starts, so a failed load still waits
                    // five minutes (300,000 ms of elapsedRealtime) before the next try. A source
                    // with no entry reads as 0 and loads on the first call.
                    nextChartRefresh[source] = now + 300_000L
                    viewModelScope.launch(Dispatchers.IO) {
                        loadWaveChart(source, config)
                    }
                }
            }
        }
    }

    private fun waveEngine(quiet: Boolean = false): WaveEngine {
        // Без исключённых для волны источников; если ничего не осталось — рекомендуемые.
        val sources = (supportedSources(_state.value.activeSources) - WAVE_EXCLUDED_SOURCES)
            .ifEmpty { RECOMMENDED_SOURCES - WAVE_EXCLUDED_SOURCES }
        val config = clientConfig()
        // Charts load only for sources the user has active. When the recommended fallback is used,
        // this can be empty.
        val chartSources = sources.intersect(supportedSources(_state.value.activeSources))
        refreshWaveCharts(chartSources, config)
        return WaveEngine(
            config = config,
            sources = sources,
            acceptResolved = { candidate ->
                !hasDislikedArtist(candidate) &&
                    isPlayable(candidate, allowsPreviews(sources)) && (
                    candidate.source in sources ||
                        candidate.downloadUrl?.startsWith("file:") == true
                    )
            },
            enrichTrack = { enrichMetadataNow(it) },
            onProgress = { text ->
                if (!quiet) {
                    _state.update { it.copy(waveStatus = text) }
                }
            },
            similarArtists = similarArtists,
            platformChartSeeds = { chartSources.flatMap { waveCharts[it].orEmpty() } },
        )
    }

    private fun launchWaveTopUp(epoch: Int, profile: TasteProfile?) {
        // A new top-up replaces the previous one, so only one runs at a time.
        topUpJob?.cancel()
        topUpJob = viewModelScope.launch {
            runWaveTopUp(
                epoch = epoch,
                engine = waveEngine(quiet = true),
                profile = profile,
            )
        }
    }

    fun resumeWave() {
        val tracks = _state.value.wave
        if (tracks.isEmpty()) startWave()
        else startQueue(tracks, 0, null)
    }

    private fun playbackSourceTitle(): String? {
        val current = _state.value
        // An open collection's title wins over the tab.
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

    private fun startQueue(songs: List<SongInfo>, index: Int, sourceTitle: String? = playbackSourceTitle()) {
        if (songs.isEmpty()) return
        _state.update {
            it.copy(
                playbackSourceTitle = sourceTitle,
            )
        }
        playbackQueue.setQueue(songs, index)
        publishQueue()
        // The index is clamped, so index 5 on three songs plays songs[2].
        play(songs[index.coerceIn(0, songs.lastIndex)])
    }
}
