package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.lyrics.LyricsMatch
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.MusicCollection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private var lyricsSearchJob: Job? = null
    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    fun searchKeyword(raw: String) {
        val keyword = raw.trim()
        // Blank or whitespace-only input is ignored, leaving the current results and play state
        // untouched.
        if (keyword.isEmpty()) return
        // Lyrics search returns before the playback reset below, so the play queue and radio
        // survive it.
        if (_state.value.searchKind == SearchKind.LYRICS) {
            searchByLyrics(keyword)
            return
        }
        lastSearchedKeyword = keyword
        playMode = false
        playQueue = emptyList()
        cancelRadio()
        _state.update { it.copy(message = null, selectedCollection = null, collectionTracks = emptyList()) }
        if (_state.value.searchKind != SearchKind.TRACKS) {
            searchCollections(keyword)
            return
        }
        library.setLastKeyword(keyword)
        library.pushHistory(keyword)
        _state.update {
            it.copy(
                isSearching = true, isFetchingPlaylist = false, searchProgress = true, tracks = emptyList(),
                playlists = emptyList(), collections = emptyList(), activeCollection = null,
                activeCollectionTracks = emptyList(), topHit = null, progressText = "Ищу…",
                downloadedTracks = library.downloadedTracks(), activeFeedTab = FeedTab.SEARCH
            )
        }
        viewModelScope.launch {
            val sources = _state.value.activeSources
            val client = buildClient(sources)
            try {
                // Read inside the coroutine, so if the kind changed after launch, per-source
                // partial results are not appended; the final list below still replaces tracks.
                val isSearchJob = _state.value.searchKind != SearchKind.TRACKS
                val results = client.search(keyword, SEARCH_TRACK_LIMIT, SOURCE_SEARCH_MS) { source, found ->
                    if (found.isNotEmpty()) {
                        if (isSearchJob) return@search
                        _state.update { state ->
                            state.copy(tracks = state.tracks + found, progressText = "${source.removeSuffix("MusicClient")}: +${found.size}")
                        }
                    }
                }
                // Duplicates count only within one source; the same id from two sources is kept
                // twice. This list replaces the streamed-in tracks, dropping any repeats appended
                // by the callback.
                val flat = results.values.flatten()
                    .distinctBy { it.source to it.id }
                _state.update { it.copy(
                    isSearching = false, searchProgress = false, tracks = flat,
                    topHit = flat.firstOrNull(),
                    progressText = if (flat.isEmpty()) "Ничего не найдено" else "Найдено: ${flat.size}",
                    infoMessage = if (flat.isEmpty()) searchHint(keyword, sources) ?: "В выбранных источниках ничего не нашлось. Проверьте раскладку/транслит или текст запроса." else null,
                ) }
            } catch (error: Exception) {
                _state.update { it.copy(isSearching = false, searchProgress = false, progressText = "Ошибка поиска", message = error.message ?: "Поиск не удался") }
            } finally {
                // Runs after both success and error; close is moved to the IO dispatcher because
                // it may block.
                withContext(Dispatchers.IO) { client.close() }
            }
        }
    }

    private fun searchHint(keyword: String, sources: Set<String>): String? {
        if (!looksLikeBadKeyboardLayout(keyword)) return null
        // Without any cookie files there is nothing to judge by, so no hint is given.
        val files = loadCookiesFiles(sources).ifEmpty { return null }
        return if (files.all { it.entries.isEmpty() }) {
            "Запрос похож на неверную раскладку, а cookies для источника пустые. Если вы выбрали именно этот источник, авторизуйтесь в настройках; иначе введите запрос на русском."
        } else {
            "Запрос похож на неверную раскладку. Попробуйте ввести его на русском — источники обычно ищут по русским названиям."
        }
    }

    /** Уход с поиска по словам прерывает идущий поиск песни. */
    fun setSearchKind(kind: SearchKind) {
        // The lyrics job is cancelled only when leaving LYRICS while it runs; only then is
        // isSearching cleared, so a running track or collection search keeps its flag.
        val resetLyrics = kind != SearchKind.LYRICS && lyricsSearchJob?.isActive == true
        if (resetLyrics) lyricsSearchJob?.cancel()
        _state.update { it.copy(
            searchProgress = false, searchKind = kind, lyricsMatches = emptyList(),
            activeCollection = null, activeCollectionTracks = emptyList(),
            isSearching = if (resetLyrics) false else it.isSearching, infoMessage = null
        ) }
    }

    private fun searchByLyrics(phrase: String) {
        library.setLastKeyword(phrase); library.pushHistory(phrase)
        _state.update { it.copy(
            isSearching = true, isFetchingPlaylist = false, tracks = emptyList(),
            progressText = "Ищу песню по словам…", progressDone = 0, progressTotal = 0,
            searchHistory = library.history(), infoMessage = null
        ) }
        // Kept so setSearchKind can cancel it.
        lyricsSearchJob = viewModelScope.launch { runLyricsSearch(phrase) }
    }

    fun searchLyricsMatch(match: LyricsMatch) {
        // Switching kind first makes searchKeyword take the track path instead of starting another
        // lyrics search, and stops the running lyrics job.
        setSearchKind(SearchKind.TRACKS)
        searchKeyword("${match.title} ${match.artist}")
    }

    private fun searchCollections(keyword: String) {
        // ALBUMS maps to ALBUM; every other kind that reaches here maps to PLAYLIST.
        val streaming = _state.value.searchKind == SearchKind.ALBUMS
        val kind = if (streaming) CollectionKind.ALBUM else CollectionKind.PLAYLIST
        val what = if (kind == CollectionKind.ALBUM) "альбомы" else "плейлисты"
        library.setLastKeyword(keyword); library.pushHistory(keyword)
        _state.update { it.copy(
            isSearching = true, collections = emptyList(), activeCollection = null,
            activeCollectionTracks = emptyList(), progressText = "Ищу $what…",
            progressDone = 0, progressTotal = 0,
            searchHistory = library.history(), downloadedTracks = emptyList(),
            activeFeedTab = FeedTab.SEARCH, infoMessage = null
        ) }
        viewModelScope.launch {
            val sources = _state.value.activeSources
            val client = buildClient(sources)
            // Runs of spaces give empty pieces, which are dropped.
            val words = keyword.lowercase().split(' ').filter { it.isNotBlank() }
            // топ-скор — первым
            fun score(c: MusicCollection): Int {
                val hay = "${c.title} ${c.owner ?: ""}".lowercase()
                val wordHits = words.count { it in hay }
                val titleBonus = if (c.title.lowercase().contains(keyword.lowercase())) 3 else 0
                // For keyword "deep purple" and title "Deep Purple Live" with no owner, both words
                // hit (2 * 2 = 4) and the title holds the whole phrase (+3), so the score is 7.
                return wordHits * 2 + titleBonus
            }
            try {
                val results = client.searchCollections(keyword, kind, 20_000L) { source, found ->
                    if (found.isNotEmpty()) _state.update { s ->
                        val all = (s.collections + found).sortedByDescending(::score)
                        s.copy(collections = all, progressText = "${source.removeSuffix("MusicClient")}: +${found.size}")
                    }
                }
                val merged = results.values.flatten().distinctBy { it.source to it.id }
                    .sortedByDescending(::score)
                _state.update { it.copy(
                    isSearching = false, collections = merged,
                    progressText = if (merged.isEmpty()) "Ничего не найдено" else "Найдено: ${merged.size}",
                    infoMessage = if (merged.isEmpty()) "Среди включённых источников нет подходящих $what. Альбомы и плейлисты ищут Deezer и SoundCloud." else null
                ) }
            } catch (cancelled: CancellationException) {
                // Rethrown so that leaving the screen ends the coroutine instead of showing up as
                // a search error.
                throw cancelled
            } catch (error: Exception) {
                _state.update { it.copy(isSearching = false, infoMessage = error.message ?: "Поиск не удался") }
            } finally {
                withContext(Dispatchers.IO) { client.close() }
            }
        }
    }

}
