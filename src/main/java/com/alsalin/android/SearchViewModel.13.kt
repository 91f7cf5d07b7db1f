package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.TrackGenreClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val metadataClient = TrackGenreClient()
    private val metadataSlots = Semaphore(3)
    private val library = LibraryStore(application)
    private val downloads = DownloadStore(application)
    private val waveStore = WaveStore(application)

    private var listenedMs = 0L
    private var listeningRecorded = false
    private var waveJob: Job? = null
    private var topUpJob: Job? = null
    private var waveEpoch = 0
    private var tasteEpoch = 0
    private var waveSessionKeys: Set<String> = emptySet()
    private val waitingForWave = MutableStateFlow<String?>(null)
    private val automaticJobs = mutableMapOf<String, Job>()
    private val _state = MutableStateFlow(MusicUiState())

    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    /**
     * Replays the last message to a new collector and drops the oldest when full, so tryEmit never
     * fails.
     */
    private val _messages = MutableSharedFlow<String>(
        replay = 1,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private suspend fun enrichMetadataNow(song: SongInfo): SongInfo {
        val observedEpoch = tasteEpoch
        // Only three enrich calls run at once; the epoch is read before waiting, so a resetWave
        // during enrichment stops the wave store from being updated.
        return metadataSlots.withPermit { metadataClient.enrich(song) }.also { enriched ->
            if (enriched.genre == song.genre && enriched.tags == song.tags) return@also
            // The library always takes changed metadata, even after a wave reset.
            library.updateMetadata(enriched)
            // The wave is only touched if it was not reset while enriching.
            if (observedEpoch == tasteEpoch) waveStore.updateMetadata(enriched)
            _state.update { current ->
                fun replace(values: List<SongInfo>) = values.map {
                    // Items are matched by key, and only genre and tags are copied, so each list
                    // keeps its own other fields; the player takes the enriched song whole.
                    if (it.key() == enriched.key()) it.copy(genre = enriched.genre, tags = enriched.tags) else it
                }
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
        // Both epochs are bumped before the jobs are cancelled, so code that saw the old epoch can
        // tell the wave was reset.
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
                waveProgress = 0,
                wave = emptyList(),
                waveReplayable = false,
                waveCoefficients = waveStore.coefficients(),
            )
        }
        _messages.tryEmit("Волна сброшена. Следующая подборка учтёт вашу библиотеку и новые прослушивания.")
    }

    fun setAutoDownload(enabled: Boolean) {
        library.setAutoDownload(enabled)
        // Cancels over a copy, so the map can change while jobs are being cancelled.
        if (!enabled) automaticJobs.values.toList().forEach(Job::cancel)
        _state.update { it.copy(autoDownload = enabled) }
    }

    fun setDownloadLimit(bytes: Long) {
        // Values outside LIMITS are ignored without a message.
        if (bytes !in DownloadStore.LIMITS) return
        downloads.setLimitBytes(bytes)
        // Only a positive limit at or below current usage cancels automatic jobs. With 500 MB
        // used, a 300 MB limit cancels them and a 1 GB limit does not; 0 never cancels.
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
            // Storage work runs on IO; state and messages update after it returns.
            val saved = withContext(Dispatchers.IO) { downloads.clearCoversStorage() }
            refreshDownloads()
            _messages.tryEmit(if (saved > 0) "Обложки удалены · ${DownloadStore.sizeLabel(saved)}" else "Скачанных обложек нет")
        }
    }

    fun clearAllDownloads() {
        viewModelScope.launch {
            val freed = withContext(Dispatchers.IO) { downloads.clearAllDownloads() }
            discardPlaybackCheckpoint()
            refreshDownloads()
            _state.update {
                it.copy(
                    downloadedSongs = emptyList(),
                    likes = library.likes(),
                    downloadedKeys = emptySet(),
                )
            }
            _messages.tryEmit("Скачанное удалено · ${DownloadStore.sizeLabel(freed)}")
        }
    }
}
