package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    // Searches again for the tracks a pending playlist transfer still misses, adds the found ones
    // to the playlist and optionally downloads them; onFinished runs in every case.
    internal fun retryPlaylistTransferInternal(id: String, onFinished: () -> Unit) {
        val pending = _state.value.pendingPlaylistTransfers.firstOrNull { it.playlistId == id }
        // With no pending entry or an import running, nothing starts, but onFinished still runs so
        // the caller is never left waiting.
        if (pending == null || _state.value.isImporting) {
            onFinished()
            return
        }
        _state.update {
            it.copy(
                isSearching = true,
                searchProgressTitle = "Ищем пропущенные треки…",
                transferRetryMessage = null,
            )
        }
        viewModelScope.launch {
            var failure: Throwable? = null
            try {
                val sources = supportedSources(_state.value.activeSources)
                val matched = resolvePlayable(pending.tracks, false, sources)
                // The search suspends, so the entry may have been removed meanwhile; results are
                // then discarded without touching the playlist.
                if (_state.value.pendingPlaylistTransfers.any { it.playlistId == id }) {
                    val found = matched.filterNotNull()
                    // Position i in matched belongs to pending.tracks[i]; null there means that
                    // track stays missing.
                    val missing = pending.tracks.filterIndexed { i, _ -> matched[i] == null }
                    if (found.isNotEmpty()) {
                        val all = library.playlists()
                        val target = all.find { it.id == id }
                            ?: MusicPlaylist(id, pending.name, url = pending.url)
                        val keys = target.tracks.mapTo(HashSet(), ::key)
                        // keys.add returns false for a key already present, so tracks already in
                        // the playlist or repeated in found are skipped.
                        val added = found.filter { keys.add(key(it)) }
                        val updated = target.copy(tracks = target.tracks + added, updatedAt = System.currentTimeMillis())
                        // Replaces the playlist in place when it exists, otherwise appends it.
                        updatePlaylists(if (target.id in all.map(MusicPlaylist::id)) all.map { if (it.id == id) updated else it } else all + updated)
                    }
                    val current = _state.value.linkImportRetryId == id
                    updatePendingTransfer(
                        id,
                        pending.copy(tracks = missing).takeIf { missing.isNotEmpty() },
                    )
                    // For example, 3 of 5 found gives "Найдено 3 из 5 · осталось 2".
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
                                searchProgressTitle = "Скачиваем найденные треки…",
                            )
                        }
                        // Waiting here keeps isSearching true until the downloads end.
                        saveAll(found, sources).join()
                    }
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so cancellation is not reported as a failed search.
                throw cancelled
            } catch (error: Exception) {
                val message = "Повторный поиск не удался. Попробуйте ещё раз"
                _state.update {
                    if (it.openTransferRetryId == id) it.copy(transferRetryMessage = message) else it
                }
                _messages.tryEmit(message)
            } catch (cancelled: Throwable) {
                // Other throwables are kept and rethrown after the state reset and onFinished.
                failure = cancelled
            } finally {
                _state.update { it.copy(isSearching = false, searchProgressTitle = "") }
                onFinished()
            }
            failure?.let { throw it }
        }
    }
}
