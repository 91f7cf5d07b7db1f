package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val downloads = DownloadStore(application)
    private val library = LibraryStore(application)
    private val waveStore = WaveStore(application)
    private val _state = MutableStateFlow(
        MusicUiState(
            yandexToken = library.yandexToken,
            qobuzAppId = library.qobuzAppId,
            qobuzAppSecret = library.qobuzAppSecret,
            qobuzUserToken = library.qobuzUserToken,
            soundcloudClientId = library.soundcloudClientId,
            youtubeOAuthClientId = library.youtubeOAuthClientId,
            youtubeOAuthClientSecret = library.youtubeOAuthClientSecret,
            youtubeOAuthConnected = library.hasYoutubeOAuthRefreshToken(),
            downloads = downloads.entries(),
            usedBytes = downloads.usedBytes(),
            savedFiles = library.savedFiles,
            likes = library.likes(),
            likeKeys = versionKeys(library.likes()),
            playlists = library.playlists(),
            history = library.history(),
            dailyWave = waveStore.load(),
        ),
    )
    private val state: StateFlow<MusicUiState> = _state.asStateFlow()
    /**
     * Nothing is replayed and tryEmit never suspends; with no collector a message is dropped, and
     * a burst keeps only the newest.
     */
    private val _messages = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    fun deleteDownload(song: SongInfo) {
        // Without a download entry nothing is removed and no message is sent.
        val entry = downloads.entryFor(song) ?: return
        val freedBytes = downloads.remove(entry.key)
        library.removeDownload(song.key())
        library.removeSavedFile(entry.path)
        waveStore.recordLibraryRemove(song)
        // Likes and downloads are re-read from the stores after removal, while saved files are
        // filtered by path in place.
        _state.update { state ->
            state.copy(
                saves = state.saves + (song.key() to SaveState.FAILED),
                savedFiles = state.savedFiles.filterNot { it == entry.path },
                likes = library.likes(),
                likeKeys = versionKeys(library.likes()),
                downloads = downloads.entries(),
                usedBytes = downloads.usedBytes(),
            )
        }
        _messages.tryEmit("Удалено · освобождено ${DownloadStore.sizeLabel(freedBytes)}")
    }

    fun setYandexToken(token: String) {
        library.yandexToken = token
        // The store gets the raw token but the state holds it trimmed.
        _state.update { it.copy(yandexToken = token.trim()) }
    }

    fun setQobuzCredentials(appId: String, appSecret: String, userToken: String) {
        library.qobuzAppId = appId
        library.qobuzAppSecret = appSecret
        library.qobuzUserToken = userToken
        _state.update {
            it.copy(
                qobuzAppId = appId.trim(),
                qobuzAppSecret = appSecret.trim(),
                qobuzUserToken = userToken.trim(),
            )
        }
        // Only the app id and secret decide the wording, so a blank user token still reports the
        // keys as saved.
        _messages.tryEmit(if (appId.isNotBlank() && appSecret.isNotBlank()) "Ключи Qobuz сохранены" else "Ключи Qobuz очищены")
    }

    fun setSoundcloudClientId(id: String) {
        library.soundcloudClientId = id
        _state.update { it.copy(soundcloudClientId = id.trim()) }
        _messages.tryEmit(if (id.isBlank()) "SoundCloud будет искать client_id сам" else "client_id SoundCloud сохранён")
    }

    fun setYoutubeOAuthClient(clientId: String, clientSecret: String) {
        val cleanId = clientId.trim()
        val cleanSecret = clientSecret.trim()
        // Compared after trimming, so an edit that only adds or removes surrounding spaces does
        // not count as a change and keeps the refresh token.
        val changed = library.youtubeOAuthClientId != cleanId || library.youtubeOAuthClientSecret != cleanSecret
        library.youtubeOAuthClientId = cleanId
        library.youtubeOAuthClientSecret = cleanSecret
        // A new or incomplete client invalidates the stored refresh token.
        if (changed || cleanId.isBlank() || cleanSecret.isBlank()) library.youtubeOAuthRefreshToken = ""
        _state.update {
            it.copy(
                youtubeOAuthClientId = cleanId,
                youtubeOAuthClientSecret = cleanSecret,
                youtubeOAuthConnected = !changed && cleanId.isNotBlank() && cleanSecret.isNotBlank() && it.youtubeOAuthConnected,
                youtubeOAuthStatus = if (changed) "" else it.youtubeOAuthStatus,
            )
        }
        _messages.tryEmit(if (cleanId.isNotBlank() && cleanSecret.isNotBlank()) "OAuth-клиент YouTube Music сохранён" else "OAuth-клиент YouTube Music очищен")
    }

}
