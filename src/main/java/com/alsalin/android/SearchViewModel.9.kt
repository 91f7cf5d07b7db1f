package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)

    private val _state = MutableStateFlow(
        MusicUiState(
            keyword = library.getLastKeyword(),
            searchHistory = library.history(),
            playlists = emptyList()
        )
    )
    val state: StateFlow<MusicUiState> = _state
    private val _messages = MutableSharedFlow<String>()

    fun search() {
        val keyword = _state.value.keyword.trim()
        // Blank input or a search already running is ignored, so two searches never stream into
        // the same state at once.
        if (keyword.isEmpty() || _state.value.isSearching) return

        // Lyrics mode is checked first, so a video link typed in that mode is searched as lyrics
        // rather than imported.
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

        // Only plain track searches are saved as the last keyword and pushed to history.
        library.setLastKeyword(keyword)
        library.pushHistory(keyword)
        loadArtistHits(keyword)
        _state.update {
            it.copy(
                isSearching = true,
                statusMessage =
                    "Готовлю источники: ${it.activeSources.size}…",
                sourcesDone = 0,
                sourcesTotal = 0,
                pendingResults = emptyList(),
                sourceStatuses = emptyMap(),
                searchHistory = library.history(),
                tab = FeedTab.SEARCH,
                searchHint = null,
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
            // Synchronized because the callback may run from several sources at once; snapshot
            // locks it again while iterating.
            val streamed = Collections.synchronizedMap(linkedMapOf<String, SongInfo>())
            try {
                val bySource = client.search(
                    keyword,
                    progress,
                    20_000L
                ) { source, songs ->
                    val accepted = songs.filter { song ->
                        isPlayable(song, allowPreviews) && matchesQuery(song, keyword)
                    }
                    // put returns null only for a new key, so a duplicate replaces the stored song
                    // but is not counted as added.
                    val added = accepted.filter { song -> streamed.put(key(song), song) == null }
                    if (added.isNotEmpty()) {
                        _state.update {
                            // A source named "YouTubeMusicClient" that adds 3 songs shows
                            // "YouTube: +3".
                            it.copy(pendingResults = snapshot(streamed, keyword), statusMessage = "${source.removeSuffix("MusicClient")}: +${added.size}")
                        }
                    }
                }

                val flat = withContext(Dispatchers.Default) {
                    flatResults(bySource, keyword, allowPreviews)
                }
                if (flat.isNotEmpty()) {
                    withContext(Dispatchers.IO) { publishResults(flat) }
                }
                _state.update {
                    it.copy(
                        isSearching = false,
                        pendingResults = flat,
                        statusMessage = if (flat.isEmpty()) "Нет доступных треков" else "Треков готово: ${flat.size}",
                        searchHint = if (flat.isEmpty()) emptyResultHint(sources) else null,
                        trustRecommendations = flat.isEmpty() && (RECOMMENDED_SOURCES - sources).isNotEmpty()
                    )
                }
                if (flat.isNotEmpty()) {
                    _messages.tryEmit("Готово треков: ${flat.size}")
                }
            } catch (cause: CancellationException) {
                // Rethrown so cancellation is not reported as a failed search.
                throw cause
            } catch (cause: Exception) {
                // On failure, whatever already streamed stays visible.
                _state.update {
                    it.copy(
                        isSearching = false,
                        pendingResults = snapshot(streamed, keyword),
                        searchHint = cause.message ?: "Поиск не удался"
                    )
                }
            } finally {
                // Runs on success, failure and cancellation alike.
                withContext(Dispatchers.IO) { client.close() }
            }
        }
    }

}
