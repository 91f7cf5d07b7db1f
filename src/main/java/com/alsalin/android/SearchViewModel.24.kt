package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library: LibraryStore
    /**
     * tryEmit never suspends, so a message is dropped once 3 are waiting in the buffer.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 3)
    init {
        library = LibraryStore(application)
    }

    private val foreground = MutableStateFlow(false)
    private var lyricsJob: Job? = null
    private var lyricsKey: String? = null

    private var photoSyncJob: Job? = null
    private val _state = MutableStateFlow(
        MusicUiState(
            artistPicker = null,
            followedArtists = emptyList(),
            dislikedArtists = emptySet(),
        ),
    )
    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    fun loadLyrics() {
        val song = _state.value.player.song ?: return
        val key = song.key()
        // Skip if lyrics for this song are already loaded or loading.
        if (lyricsKey == key && (_state.value.isLyricsLoading || _state.value.lyrics != null)) return
        lyricsKey = key
        lyricsJob?.cancel()
        _state.update { it.copy(lyrics = null, isLyricsLoading = true, lyricsError = null) }
        lyricsJob = viewModelScope.launch {
            // Strips a leading track number, bracketed tags and a trailing tag word. For example,
            // "03. Song (Official Video)" becomes "Song".
            val songNameForLyrics = song.songName.orEmpty()
                .replace(Regex("^\\s*\\d+\\s*[\\.\\-)]\\s*"), "")
                .replace(Regex("\\((official|lyrics?|audio|video|hd).*?\\)", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\[(official|lyrics?|audio|video|hd).*?]", RegexOption.IGNORE_CASE), "")
                .replace(Regex("\\s+(official|lyrics?|audio|video|hd).*$", RegexOption.IGNORE_CASE), "")
                .trim()
            val artistForLyrics = ArtistNames.split(song.singers).firstOrNull().orEmpty()
            if (songNameForLyrics.isBlank() || artistForLyrics.isBlank()) {
                // Resets loading only if no other song has been requested since this one.
                if (lyricsKey == key) _state.update { it.copy(lyrics = null, isLyricsLoading = false) }
                return@launch
            }
            val fetched = withContext(Dispatchers.IO) {
                // Any fetch failure becomes null lyrics with lyricsError left unset, so it looks
                // like "no lyrics found".
                runCatching {
                    LyricsProvider.fetch(artistForLyrics, songNameForLyrics, song.durationSeconds)
                }.getOrNull()
            }
            // A newer song may have been requested meanwhile.
            if (lyricsKey != key) return@launch
            _state.update { it.copy(lyrics = fetched, isLyricsLoading = false) }
        }
    }

    // Songs without a YouTube link count as playable unless they look like short previews.
    private fun isPlayable(song: SongInfo, queueContext: Boolean): Boolean {
        val hasYouTube = YouTubeMusicClient.watchUrl(song) != null
        // A queue context makes any song playable. A duration of 0 counts as unknown and passes,
        // so only known lengths of 35 seconds or less are rejected.
        return hasYouTube || queueContext || (!isPreviewSource(song.source) && (song.durationSeconds == 0L || song.durationSeconds > 35))
    }

    private fun matchesQuery(song: SongInfo, keyword: String): Boolean {
        // Words shorter than 3 characters are ignored. A query made only of such words matches
        // every song, and any one remaining word is enough.
        val words = keyword.lowercase().split(' ').map { it.trim() }.filter { it.length >= 3 }
        if (words.isEmpty()) return true
        val haystack = "${song.songName.orEmpty()} ${song.singers.orEmpty()}".lowercase()
        return words.any { haystack.contains(it) }
    }

    fun widenSearch() {
        // The widened set is saved before searching, so it persists.
        val widened = (_state.value.activeSources + RECOMMENDED_SOURCES).toSet()
        library.setActiveSources(widened)
        _state.update { it.copy(activeSources = widened, showMoreResults = false) }
        search()
    }

    fun toggleFollow(song: SongInfo) {
        val artists = ArtistNames.split(song.singers)
        if (artists.isEmpty()) {
            _messages.tryEmit("У трека нет исполнителя")
        } else if (artists.size > 1) {
            _state.update { it.copy(artistPicker = song) }
        } else {
            toggleFollowName(artists.first())
        }
    }

    fun toggleFollowName(name: String) {
        val clean = name.trim().takeIf { it.isNotEmpty() } ?: return
        val nowFollowing = library.toggleFollowArtist(clean)
        _state.update {
            it.copy(
                followedArtists = library.followedArtists(),
                dislikedArtists = library.dislikedArtists(),
            )
        }
        // Photos are fetched only when an artist is followed, not on unfollow.
        if (nowFollowing) syncArtistPhotos()
        _messages.tryEmit(if (nowFollowing) "Подписка: $clean" else "Отписка: $clean")
    }

    private fun hasDislikedArtist(song: SongInfo): Boolean =
        hasDislikedArtist(song, _state.value.dislikedArtists)

    private fun hasDislikedArtist(song: SongInfo, disliked: Set<String>): Boolean {
        if (disliked.isEmpty()) return false
        return ArtistNames.split(song.singers).any { artist -> disliked.any { hidden -> hidden.equals(artist, ignoreCase = true) } }
    }

    fun toggleArtistDislike(name: String) {
        // The literal "NULL" is rejected because some sources use it as an artist name.
        val clean = name.trim().takeIf { it.isNotEmpty() && !it.equals("NULL", ignoreCase = true) } ?: return
        val disliked = library.toggleArtistDislike(clean)
        _state.update {
            it.copy(
                followedArtists = library.followedArtists(),
                dislikedArtists = disliked,
                wave = it.wave.filterNot { song -> hasDislikedArtist(song, disliked) },
            )
        }
    }
    fun openArtistPicker(song: SongInfo) = _state.update { it.copy(artistPicker = song) }
    fun closeArtistPicker() = _state.update { it.copy(artistPicker = null) }

    fun searchAlbumOf(song: SongInfo) {
        val album = song.album?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val artist = ArtistNames.split(song.singers).firstOrNull().orEmpty()
        setSearchKind(SearchKind.ALBUMS)
        _state.update { it.copy(artistPicker = null, query = "$album $artist".trim()) }
        setTab(FeedTab.SEARCH)
        search()
    }

    fun unfollowArtist(name: String) {
        // Toggles only when already following, since toggling otherwise would follow the artist.
        if (library.isFollowing(name)) library.toggleFollowArtist(name)
        _state.update {
            it.copy(
                followedArtists = library.followedArtists(),
                artistFeed = it.artistFeed?.takeUnless { feed -> feed.equals(name, ignoreCase = true) },
            )
        }
    }

    // Caches photos for followed artists first, then for the most liked ones.
    internal fun syncArtistPhotos() {
        // Runs only in the foreground, and only one sync can be active at a time.
        if (!foreground.value || !Appearance.showArtistPhotos || photoSyncJob?.isActive == true) return
        photoSyncJob = viewModelScope.launch(Dispatchers.IO) {
            val followed = library.followedArtists()
            val liked = library.likes()
                .mapNotNull { song -> song.singers?.trim()?.takeIf { it.isNotEmpty() && it != "NULL" } }
                .groupingBy { it }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .map { it.key }
            // Followed artists come first, and the total is capped at 300 names.
            ArtistPhotos.saveFor(getApplication(), (followed + liked).take(300))
        }
    }

}
