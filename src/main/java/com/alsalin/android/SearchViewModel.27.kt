package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipResolution
import com.alsalin.core.net.ClipSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val waveStore = WaveStore(application)
    private val playbackQueue = PlaybackQueue()

    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    /**
     * tryEmit never suspends; a message that finds the four slots full is dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    private var clipJob: Job? = null

    // Score of a track for the upcoming wave: 2 for a matching artist, 1 for a matching genre.
    private fun affinity(artists: List<String>, genres: List<Genre>, track: SongInfo): Int =
        (if (Wave.matchesAnyArtist(track.singers, artists)) 2 else 0) +
            (if (Wave.inferGenres(track).any { it in genres }) 1 else 0)

    fun like(song: SongInfo) {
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
        _state.update { state ->
            state.copy(wave = state.wave.filter { Wave.recordingKey(it) != Wave.recordingKey(song) })
        }
        _messages.tryEmit("Будем предлагать этот трек и его автора реже")
    }

    fun likeCurrent(): Unit? = _state.value.player.song?.let { toggleLike(it) }

    fun dislikeCurrent() {
        val song = _state.value.player.song ?: return
        dislike(song)
        advanceQueue()
    }

    fun setGenreWeight(genreId: String, value: Float) {
        waveStore.putCoefficient(genreId, value)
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
        // mod keeps the index non-negative: from index 0 in 3 clips, previous gives 2.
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
            it.copy(clips = it.clips.copy(index = index, resolution = null, loading = true, error = null))
        }
        // Launched on viewModelScope, so closeClips can cancel it through clipJob before the
        // result reaches the state.
        clipJob = viewModelScope.launch {
            val local = withContext(Dispatchers.IO) { localClipFile(song) }
            // A downloaded file is used without the network or the timeout.
            val resolution = if (local != null) {
                ClipResolution(ClipSpec.Video(local.toURI().toString(), "Скачано"))
            } else {
                // A null result means the 20-second limit ran out, reported below as a timeout.
                withTimeoutOrNull(20_000L) { resolveClip(song) }
            }
            // Ignore the result if the user has moved on to another clip meanwhile.
            if (_state.value.clips.index != index) return@launch
            if (_state.value.clips.song?.key() != song.key()) return@launch

            // Only the last attempt decides failure; any result other than "ок" keeps the
            // resolution but shows the error.
            val failure = resolution?.attempts?.lastOrNull()?.takeIf { it.result != "ок" }
            _state.update { state ->
                val error = when {
                    resolution == null -> "Клип не загрузился вовремя"
                    failure != null -> "${failure.provider}: ${failure.result}. Показана обложка."
                    else -> null
                }
                state.copy(clips = state.clips.copy(resolution = resolution, loading = false, error = error))
            }

            // Wraps around, so the last clip preloads the first; with one clip it preloads itself.
            val next = clips.getOrNull((index + 1).mod(clips.size))
            if (next != null) {
                // A separate launch is not a child of clipJob, so cancelling the clip does not
                // stop the preload.
                viewModelScope.launch { preloadClip(next) }
            }
        }
    }

    fun importYandexMusic() {
        TransferForegroundService.startYandex(getApplication<Application>())
    }
}
