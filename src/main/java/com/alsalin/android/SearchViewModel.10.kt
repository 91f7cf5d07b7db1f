package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private var topUpJob: Job? = null
    private var waveEpoch = 0
    private var waveJob: Job? = null
    private val waveStore: WaveStore
    private var waveSessionKeys: Set<String>
    private val waitingForWave: MutableStateFlow<String?>
    private val _state: MutableStateFlow<MusicUiState>
    val state: StateFlow<MusicUiState>
    private val _messages: MutableSharedFlow<String>

    private fun emptyResultHint(sources: Set<String>): String {
        // Sorted so the hint is stable regardless of set order; "XMusicClient" is shown as "X". An
        // empty set falls to the plural branch and reports 0 sources.
        val names = sources.map { it.removeSuffix("MusicClient") }.sorted()
        return if (names.size == 1) {
            "${names.first()} не дал рабочей ссылки на этот запрос. Попробуйте другое написание или включите ещё источники."
        } else {
            "Ни один из источников (${names.size}) не дал рабочей ссылки — попробуйте другой запрос."
        }
    }

    fun startWave() {
        // A wave that is still running is never restarted; repeated taps are ignored.
        if (waveJob?.isActive == true) return
        waitingForWave.value = null
        waveSessionKeys = emptySet()
        // Each start bumps the epoch. Work launched for an older epoch checks it and drops its
        // result instead of overwriting the newer wave.
        waveEpoch++
        val epoch = waveEpoch
        // A top-up from the previous wave would append to a list that is about to be replaced.
        topUpJob?.cancel()
        topUpJob = null
        _state.update {
            it.copy(
                progressText = "Волна: собираем профиль",
                waveError = null,
                waveLoading = true,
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
                    engine.build(profile, recent, seeds) { progress ->
                        _state.update { it.copy(progressText = progress) }
                    }
                }
                // The build scope is not a child of viewModelScope. The finally cancels it on
                // success, on timeout and when this job is cancelled, so no build outlives the 25
                // s limit.
                val build = try {
                    withTimeoutOrNull(25_000L) { buildJob.await() }
                } finally {
                    buildJob.cancel()
                    buildScope.cancel()
                }
                // Null means the timeout fired; the last progress text shows how far the build
                // got.
                if (build == null) {
                    throw WaveUnavailable(
                        "Подбор не уложился в отведённое время (${_state.value.progressText}). Проверьте соединение и попробуйте ещё раз."
                    )
                }
                // A newer wave has started meanwhile; drop this result.
                if (epoch != waveEpoch) return@launch
                val tracks = build.tracks.filterNot { hasDislikedArtist(it) }
                if (tracks.isEmpty()) {
                    throw WaveUnavailable("Источники не дали треков. Попробуйте ещё раз.")
                }
                _state.update { state ->
                    state.copy(
                        progressText = "Волна готова: ${tracks.size}",
                        waveError = null,
                        wave = tracks.filterNot { hasDislikedArtist(it) },
                        coefficients = waveStore.coefficients(),
                    )
                }
                // Playback starts before the save, so it does not wait on disk.
                startQueue(_state.value.wave, 0, null)
                withContext(Dispatchers.IO) {
                    waveStore.saveWave(tracks)
                }
                launchWaveTopUp(epoch, profile)
                viewModelScope.launch(Dispatchers.IO) {
                    waveStore.saveSeeds(seeds)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation does not fall into the generic handler below and
                // trigger the offline fallback.
                throw e
            } catch (error: Exception) {
                if (epoch != waveEpoch) return@launch
                // Sources failed: fall back to an offline selection.
                val fallback = withContext(Dispatchers.IO) {
                    waveStore.offlineTracks()
                }.filterNot { hasDislikedArtist(it) }
                // Neither the sources nor offline storage gave tracks, so the error is surfaced.
                if (fallback.isEmpty()) {
                    _state.update { it.copy(waveError = error.message ?: "Не удалось собрать волну") }
                    _messages.tryEmit("Волна: ${error.message ?: "проверьте соединение"}")
                    return@launch
                }
                withContext(Dispatchers.IO) {
                    waveStore.saveWave(fallback)
                }
                _state.update { state ->
                    state.copy(
                        progressText = "Волна: офлайн-подбор",
                        waveError = null,
                        wave = fallback.filterNot { hasDislikedArtist(it) },
                    )
                }
                _messages.tryEmit("Источники недоступны — включили офлайн-подбор: ${fallback.size}")
                startQueue(_state.value.wave, 0, null)
                waveSessionKeys = _state.value.wave.mapTo(HashSet()) { Wave.recordingKey(it) }
                launchWaveTopUp(epoch, null)
            } finally {
                // Only the current epoch clears the loading flag, so a stale run cannot hide a
                // newer wave's progress.
                if (epoch == waveEpoch) {
                    _state.update { it.copy(waveLoading = false) }
                }
            }
        }
    }
}
