package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)
    private val playbackQueue = PlaybackQueue(library)
    private val _state = MutableStateFlow(
        MusicUiState(
            platforms = MusicRepository.defaultPlatforms(),
            activeTab = library.activeTab,
            searchPage = library.searchPage,
            songId = library.searchResult?.track?.id ?: "search",
            statusText = if (library.searchResult != null) {
                s("* Избранное, плейкисты, лайки, кэш и восстановление плеера сохраняются между сессиями")
            } else {
                s("* Сначала поиск не загрузил ни одного трека")
            },
            queue = playbackQueue.songs,
            queueIndex = playbackQueue.index,
            platformFilter = library.platformFilter,
            searchHistory = library.searchHistory,
            songsInList = library.perPage,
            qloader2Url = library.qloader2Url,
            downloadPlaylistsEnabled = library.downloadPlaylistsEnabled,
            youtubeMusicOAuthRefreshToken = library.youtubeOAuthRefreshToken
        )
    )
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    private var youtubeOAuthJob: Job? = null

    // Moves on to the next track only when the failed song is part of the current wave.
    private fun skipBrokenWaveTrack(song: SongInfo?) {
        if (song == null) return
        if (playbackQueue.isEmpty() || brokenInRow >= 5) return
        val wave = _state.value.wave
        if (wave.none { it.key() == song.key() }) return
        brokenInRow++
        advanceQueue()
    }

    private var brokenInRow = 0

    fun cancelYoutubeOAuth() {
        youtubeOAuthJob?.cancel()
        youtubeOAuthJob = null
        _state.update {
            it.copy(
                youtubeOAuthRunning = false,
                youtubeOAuthUserCode = "",
                youtubeOAuthVerificationUrl = "",
                youtubeOAuthStatus = "Вход отменён",
            )
        }
    }

    fun signOutYoutubeOAuth() {
        youtubeOAuthJob?.cancel()
        youtubeOAuthJob = null
        library.youtubeOAuthRefreshToken = ""
        _state.update {
            it.copy(
                youtubeOAuthSignedIn = false,
                youtubeOAuthRunning = false,
                youtubeOAuthUserCode = "",
                youtubeOAuthVerificationUrl = "",
                youtubeOAuthStatus = "Аккаунт отключён; поиск снова анонимный",
            )
        }
        _messages.tryEmit("YouTube Music: аккаунт отключён")
    }
}
