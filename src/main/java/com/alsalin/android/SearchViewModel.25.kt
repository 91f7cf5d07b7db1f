package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.model.ArtistIdentity
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(app: Application) : AndroidViewModel(app) {
    private val library = LibraryStore(app)
    private val _state = MutableStateFlow(
        MusicUiState(
            keyword = library.getLastKeyword(),
            activeSources = library.getActiveSources(),
            history = library.getHistory(),
        ),
    )
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    private val _messages = MutableSharedFlow<String>()
    private var artistJob: Job? = null
    private var artistHitsJob: Job? = null

    // Bumped on every open/close so that late results of an older artist request are ignored.
    private var artistGeneration = 0

    private fun loadArtistHits(keyword: String) {
        artistHitsJob?.cancel()
        _state.update { it.copy(artistHits = emptyList()) }
        artistHitsJob = viewModelScope.launch { loadArtistHitsFor(keyword) }
    }

    fun findArtist() {
        // A blank or whitespace-only keyword does nothing; the trimmed name is what gets saved and
        // searched.
        val name = _state.value.keyword.trim().ifEmpty { null } ?: return
        library.setLastKeyword(name)
        library.pushHistory(name)
        setTab(FeedTab.ARTISTS)
        openArtist(name)
    }

    fun openArtist(name: String) {
        artistJob?.cancel()
        // Bumped before the new job starts, so partial callbacks still arriving from the cancelled
        // search are dropped.
        artistGeneration++
        val generation = artistGeneration
        _state.update {
            it.copy(
                artistName = name,
                artistSongs = emptyList(),
                artistLoading = true,
            )
        }
        artistJob = viewModelScope.launch {
            val sources = supportedSources(_state.value.activeSources)
            val allowPreviews = allowsPreviews(sources)
            val streamed = java.util.Collections.synchronizedMap(linkedMapOf<String, SongInfo>())
            MusicProxySelector.awaitConnection()
            val client = buildClient(sources)
            try {
                val results = client.search(
                    keyword = name,
                    timeoutMs = 20_000L,
                    emitPartials = true,
                ) { _, songs ->
                    if (generation != artistGeneration) return@search
                    val filtered = songs
                        .filter { isPlayable(it, allowPreviews) }
                        .filter { ArtistIdentity.matches(it, name) }
                    if (filtered.isNotEmpty()) {
                        // Partial callbacks may arrive concurrently. Keying by key() means a song
                        // seen in several partials is stored once, and the linked map keeps
                        // first-seen order.
                        synchronized(streamed) {
                            filtered.forEach { streamed[it.key()] = it }
                            // The generation is checked again because open or close may bump it
                            // between the check at the top of the callback and this update.
                            _state.update { current ->
                                if (generation != artistGeneration) current else {
                                    current.copy(artistSongs = groupSourceVersions(streamed.values.rankedFor(name)))
                                }
                            }
                        }
                    }
                }
                // A finished search for an older artist must not overwrite the newer artist's list
                // or loading flag.
                if (generation != artistGeneration) return@launch
                // The final list is rebuilt from the complete results and replaces the streamed
                // partials. distinctBy keeps the first song per key.
                val songs = results.values
                    .flatten()
                    .filter { isPlayable(it, allowPreviews) }
                    .filter { ArtistIdentity.matches(it, name) }
                    .distinctBy { it.key() }
                _state.update {
                    it.copy(
                        artistSongs = groupSourceVersions(songs.rankedFor(name)),
                        artistLoading = false,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded search is not reported as a failure.
                throw e
            } catch (err: Exception) {
                _state.update { it.copy(artistLoading = false) }
                _messages.tryEmit("Не удалось обновить: ${err.message}")
            } finally {
                withContext(Dispatchers.IO) { client.releaseClient() }
            }
        }
    }

    fun closeArtist() {
        // Bumped before cancelling, so in-flight callbacks stop writing at once.
        artistGeneration++
        artistJob?.cancel()
        _state.update { it.copy(artistSongs = emptyList(), artistName = null, artistLoading = false) }
    }
}
