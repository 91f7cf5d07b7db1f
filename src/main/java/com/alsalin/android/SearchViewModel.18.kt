package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.ProviderCascade
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    private val library = LibraryStore(application.applicationContext)

    private val playbackQueue = PlaybackQueue(library)

    private val _state = MutableStateFlow(MusicUiState())

    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 6)

    private val _playerProgress = MutableStateFlow(0f)

    private val player: ExoPlayer = ExoPlayer.Builder(application.applicationContext).build()

    private var playGeneration = 0L

    private var refreshJob: Job? = null

    private var qobuzRefreshCanFallBack = false

    private var exactPlaybackVersion = false

    // Re-resolves the stream of a track whose link failed and resumes it at positionMs. A Qobuz
    // track without a fresh stream falls back to a matching YouTube Music recording if possible.
    private fun refreshPlayback(
        song: SongInfo,
        positionMs: Long,
        httpStatus: Int?,
        skipOriginal: Boolean,
    ) {
        qobuzRefreshCanFallBack = false
        player.stop()
        player.clearMediaItems()
        _playerProgress.value = 0f
        _state.update {
            it.copy(
                player = it.player.copy(
                    isBuffering = true,
                ),
            )
        }
        val generation = playGeneration
        refreshJob = viewModelScope.launch {
            // With exactPlaybackVersion only the song's own source is tried; otherwise it comes
            // first, followed by the active supported sources.
            val cascade = ProviderCascade(
                if (exactPlaybackVersion) listOf(song.source)
                else listOf(song.source).plus(_state.value.activeSources.supportedSources().toList()),
                clientConfig(),
                7_000,
            )
            try {
                // Alternatives are skipped for tracks already in the wave and for Deezer tracks.
                val alreadyInStation = _state.value.wave.any { it.key() == song.key() }
                val result = cascade.streamable(
                    song,
                    collectAlternatives = !alreadyInStation && song.source != "DeezerMusicClient",
                    preferFallback = skipOriginal,
                )
                // playGeneration may change while the cascade runs; a result for an older
                // generation is dropped so it cannot override newer playback.
                if (generation != playGeneration) return@launch
                val refreshed = result.value?.withSourceAlternatives(song)?.copy(
                    preferSource = song.preferSource,
                )
                // This block runs only when the cascade returned no stream. It tries YouTube Music
                // for Qobuz tracks, and otherwise reports the failure and skips the track.
                val playable = refreshed ?: run {
                    val backupStream =
                        if (
                            refreshed == null &&
                            song.source == "QobuzMusicClient" &&
                            !exactPlaybackVersion &&
                            "YouTubeMusicClient" in _state.value.activeSources.supportedSources()
                        ) {
                            val fallbackClient = buildClient(setOf("YouTubeMusicClient"))
                            val candidate = try {
                                // The query is the song name plus singers, with a null singers
                                // value left out.
                                val query = listOfNotNull(song.songName, song.singers).joinToString(" ")
                                fallbackClient.search(query, timeoutMs = 5_000)["YouTubeMusicClient"]
                                    .orEmpty()
                                    .firstOrNull {
                                        // A candidate needs a watch URL and must match the song's
                                        // source group; the first such result wins.
                                        YouTubeMusicClient.watchUrl(it) != null &&
                                            song.matchesSourceGroup(it)
                                    }
                            } finally {
                                // The client is closed outside cancellation and on the IO
                                // dispatcher, so it is released even when the job is cancelled
                                // mid-search.
                                withContext(NonCancellable + Dispatchers.IO) {
                                    fallbackClient.close()
                                }
                            }
                            // The generation is checked again after the YouTube Music search,
                            // which can also outlast a newer play request.
                            if (generation != playGeneration) return@launch
                            candidate
                        } else {
                            null
                        }
                    if (backupStream != null) {
                        val version = backupStream.withSourceAlternatives(song)
                        playbackQueue.switchVersion(song, version)
                        _messages.tryEmit("Поток Qobuz недоступен. Включаю запись из YouTube Music")
                        refreshJob = null
                        play(version, positionMs)
                        return@launch
                    }
                    _state.update {
                        it.copy(
                            player = it.player.copy(
                                isBuffering = false,
                            ),
                        )
                    }
                    val reason =
                        if (song.source == "QobuzMusicClient" && httpStatus != null) {
                            "Qobuz: сервер потока ответил HTTP $httpStatus"
                        } else {
                            // A Qobuz HTTP status is reported directly when known; otherwise the
                            // cascade's own summary is used.
                            result.summary()
                        }
                    _messages.tryEmit("Ссылка недоступна: $reason")
                    skipBrokenWaveTrack(song)
                    return@launch
                }
                playbackQueue.replace(playable)
                library.updateStream(playable)
                _state.update { viewState ->
                    viewState.copy(
                        results = viewState.results.map {
                            // The refreshed track replaces its old entry, matched by key, in every
                            // list that may show it.
                            if (it.key() == song.key()) playable else it
                        },
                        wave = viewState.wave.map {
                            if (it.key() == song.key()) playable else it
                        },
                        favorites = library.likes(),
                        artistTracks = viewState.artistTracks.map {
                            if (it.key() == song.key()) playable else it
                        },
                    )
                }
                // The cascade may return a different source for a Qobuz track; the queue then
                // switches versions and the user is told which source plays.
                if (song.source == "QobuzMusicClient" && playable.source != song.source) {
                    playbackQueue.switchVersion(song, playable)
                    _messages.tryEmit(
                        "Поток Qobuz недоступен. Включаю запись из ${sourceName(playable.source)}",
                    )
                }
                qobuzRefreshCanFallBack = !skipOriginal && playable.source == "QobuzMusicClient"
                startPlayback(playable, positionMs)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic handler below never reports it as a
                // failed refresh.
                throw e
            } catch (e: Exception) {
                // Failures from an older generation are ignored silently, without a message or a
                // skip.
                if (generation == playGeneration) {
                    _state.update {
                        it.copy(
                            player = it.player.copy(
                                isBuffering = false,
                            ),
                        )
                    }
                    _messages.tryEmit("Не удалось обновить ссылку на трек")
                    skipBrokenWaveTrack(song)
                }
            }
        }
    }
}
