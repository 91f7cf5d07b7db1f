package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.source.YouTubeMusicClient
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private var youtubeImportJob: Job? = null
    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(
        MusicUiState(activeSources = library.activeSources(), history = library.history())
    )
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()

    fun selectRecommendedSources() {
        library.setActiveSources(DEFAULT_SELECTION)
        _state.update { it.copy(activeSources = DEFAULT_SELECTION) }
    }

    fun selectOnlySource(source: String) {
        // An unknown source is ignored, leaving the current selection unchanged.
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
        // History is pushed before it is read back below, so the new state already lists this
        // query.
        library.pushHistory(query)
        // Playback pauses while the catalog is open.
        player.pause()
        _state.update { it.copy(youtubeCatalogQuery = query, history = library.history()) }
    }

    fun closeYoutubeCatalog() {
        _state.update { it.copy(youtubeCatalogQuery = null) }
    }

    fun dismissYoutubeImport() {
        _state.update { it.copy(youtubeImportSong = null) }
    }

    // Takes the first word of the text that is a YouTube link and resolves it into a song card.
    fun importYoutubeTrack(text: String) {
        val link = text.split(Regex("\\s+")).firstOrNull { YouTubeMusicClient.videoId(it) != null }
        if (link == null) {
            _state.update {
                it.copy(
                    youtubeImportError = "Нужна ссылка на отдельный трек YouTube Music или YouTube",
                    feedTab = FeedTab.SEARCH
                )
            }
            return
        }
        // Cancelling the previous import means only the most recent link can fill the import card.
        youtubeImportJob?.cancel()
        youtubeImportJob = viewModelScope.launch {
            val client = YouTubeMusicClient(clientConfig())
            try {
                // A link that resolves to nothing is reported with the same error as a network
                // failure.
                val song = client.resolve(link) ?: throw IOException()
                _state.update {
                    it.copy(
                        youtubeImportSong = song,
                        youtubeImportError = null
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _state.update {
                    it.copy(
                        youtubeImportError = "Не удалось получить карточку YouTube. Проверьте сеть и доступность видео.",
                        feedTab = FeedTab.SEARCH
                    )
                }
            } finally {
                // Runs even after cancellation, and off the main thread, so the client's network
                // is released on every exit path.
                withContext(NonCancellable + Dispatchers.IO) { client.releaseNetwork() }
            }
        }
    }

}
