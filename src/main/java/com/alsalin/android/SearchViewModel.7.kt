package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.MusicCollection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(
        MusicUiState(
            tab = library.tab(),
            countries = COUNTRIES.map { CountryState(it, it in library.heardCountries()) },
            albums = library.albums(),
            playlists = library.playlists(),
            spokenFavorites = library.spokenFavorites(),
            activeSources = library.activeSources(),
        )
    )
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    /**
     * tryEmit never suspends: one message is buffered for a slow collector, extra ones are
     * dropped, and with no collector they are lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 1)

    private var collectionJob: Job? = null

    // Открывает локальный плейлист как коллекцию волны: треки уже известны, загружать их не нужно.
    fun openWavePlaylist(playlist: MusicPlaylist, title: String) {
        // The cover comes from the first track, so an empty playlist is ignored.
        if (playlist.tracks.isEmpty()) return
        // Stops a pending load from finishing into this view.
        collectionJob?.cancel()
        _state.update { state ->
            state.copy(
                openCollection = MusicCollection(
                    source = "Волна",
                    kind = CollectionKind.PLAYLIST,
                    id = playlist.id,
                    title = title,
                    artDown = playlist.tracks.first().coverUrl,
                    trackCount = playlist.tracks.size,
                ),
                collectionTracks = playlist.tracks,
                loadingCollection = false,
                collectionError = null,
            )
        }
    }

    fun openCollection(collection: MusicCollection) {
        collectionJob?.cancel()
        _state.update {
            it.copy(
                openCollection = collection,
                collectionTracks = emptyList(),
                loadingCollection = true,
                collectionError = null,
            )
        }
        collectionJob = viewModelScope.launch {
            val client = buildClient(setOf(collection.source))
            try {
                val tracks = client.collectionTracks(collection)
                ensureActive()
                // Results are dropped if a different collection was opened meanwhile; reopening an
                // equal collection still accepts them.
                _state.update { current ->
                    if (current.openCollection != collection) return@update current
                    current.copy(
                        collectionTracks = tracks,
                        loadingCollection = false,
                        collectionError = if (tracks.isEmpty()) "Не удалось загрузить треки" else null,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrow so cancellation ends the coroutine instead of being shown as a load
                // error by the generic catch below.
                throw error
            } catch (error: Exception) {
                // A cancelled job must not write an error into state that now belongs to another
                // collection.
                ensureActive()
                _state.update { current ->
                    if (current.openCollection != collection) return@update current
                    current.copy(loadingCollection = false, collectionError = error.message ?: "Не удалось загрузить треки")
                }
            } finally {
                // The client is released even after cancellation; NonCancellable lets this suspend
                // call finish in a cancelled job.
                withContext(NonCancellable + Dispatchers.IO) {
                    client.releaseAll()
                }
            }
        }
    }

    fun toggleBookLike(book: ArchiveAudiobooks.Book) {
        val favorites = _state.value.spokenFavorites
        val withoutBook = favorites.books.filterNot { it.id == book.id }
        // Unchanged size means no entry had this id, so the book is added at the front; otherwise
        // every entry with that id is removed.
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
        _state.update { it.copy(albums = albums) }
    }

    fun closeCollection() {
        collectionJob?.cancel()
        _state.update {
            it.copy(
                openCollection = null,
                collectionTracks = emptyList(),
                loadingCollection = false,
                collectionError = null,
            )
        }
    }

    /** Сохранить открытый альбом/плейлист как локальный плейлист приложения. */
    fun saveCollectionAsPlaylist() {
        val collection = _state.value.openCollection ?: return
        // Nothing is saved until tracks have loaded.
        val tracks = _state.value.collectionTracks.takeIf { it.isNotEmpty() } ?: return
        // Owner "A" and title "B" give "A — B"; a blank owner gives just "B".
        val title = collection.owner?.takeIf { it.isNotBlank() }?.let { "$it — ${collection.title}" } ?: collection.title
        updatePlaylists(
            library.playlists() + MusicPlaylist(
                id = UUID.randomUUID().toString(),
                title = title.take(100),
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
            // At least one source always stays active; toggling off the last one keeps it on.
            val activeSources = next.ifEmpty { setOf(source) }
            // The update lambda may be re-run on contention, so this save can happen more than
            // once per toggle.
            library.setActiveSources(activeSources)
            current.copy(activeSources = activeSources)
        }
    }

}
