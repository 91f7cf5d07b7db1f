package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.isPreviewRecording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    /**
     * tryEmit never suspends. Once four messages are waiting for slow collectors, further ones are
     * dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    private val playbackQueue = PlaybackQueue(application, _state, _messages, viewModelScope)
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()

    private var playGeneration = 0L
    private var sourceSelectionJob: Job? = null

    fun chooseTrackSource(song: SongInfo, source: String, rememberSource: Boolean) {
        val active = supportedSources(_state.value.activeSources)
        // Sources outside the active supported set are ignored without a message.
        if (source !in active) return
        // Only the latest source choice proceeds. An earlier search still running is cancelled.
        sourceSelectionJob?.cancel()
        sourceSelectionJob = viewModelScope.launch {
            val generation = playGeneration
            val candidates = buildList {
                add(song)
                addAll(song.sourceVersions)
            }
            // A local copy counts as an exact match even when the stream itself is not playable or
            // is only a preview.
            var exact = candidates.firstOrNull { candidate ->
                candidate.source == source &&
                    (
                        (isPlayable(candidate, allowPreviews = false) && !isPreviewRecording(candidate)) ||
                            library.localFileFor(candidate, preferOriginal = true) != null
                        )
            }
            if (exact == null) {
                _messages.tryEmit("Ищу в ${sourceName(source)}…")
                val client = buildClient(setOf(source))
                try {
                    val artists = Wave.artistNames(song.singers).joinToString(" ")
                    // For example, the title "Song" with artists "A B" gives "Song A B". Blank
                    // artists leave just the title.
                    val query = listOfNotNull(
                        song.songName,
                        artists.takeIf { it.isNotBlank() },
                    ).joinToString(" ")
                    val found = client.search(query, timeoutMs = 7_000)[source].orEmpty()
                    exact = found.firstOrNull { candidate ->
                        isPlayable(candidate, allowPreviews = false) &&
                            !isPreviewRecording(candidate) &&
                            matchesSourceGroup(song, candidate)
                    }
                    // This title-only retry runs only when the first query also carried artist
                    // names, and it uses a shorter timeout.
                    if (exact == null && artists.isNotBlank() && !song.songName.isNullOrBlank()) {
                        exact = client.search(song.songName.orEmpty(), timeoutMs = 5_000)[source].orEmpty().firstOrNull { candidate ->
                            isPlayable(candidate, allowPreviews = false) &&
                                !isPreviewRecording(candidate) &&
                                matchesSourceGroup(song, candidate)
                        }
                    }
                } finally {
                    // Release the client even when this job has been cancelled.
                    withContext(NonCancellable + Dispatchers.IO) { client.close() }
                }
            }
            // playGeneration is read at launch. If it has changed while the searches suspended,
            // this result is stale and is dropped rather than overriding the newer playback.
            if (generation != playGeneration) return@launch
            if (exact == null) {
                _messages.tryEmit("В ${sourceName(source)} не удалось найти эту запись")
                return@launch
            }
            val selectedSong = withSourceAlternatives(exact, song).copy(rememberSource = rememberSource)
            if (rememberSource) {
                val likeChanged = library.preferLikedSource(song, selectedSong)
                if (likeChanged) {
                    val likes = library.likes()
                    _state.update { it.copy(likes = likes, likedVersionKeys = likes.versionKeys()) }
                }
                val playlists = library.playlists()
                val updatedPlaylists = playlists.map { playlist ->
                    if (playlist.imported) return@map playlist
                    val changed = playlist.tracks.map { track ->
                        if (matchesSourceGroup(track, song)) withSourceAlternatives(selectedSong, track) else track
                    }
                    // The original playlist object is kept when nothing changed, so the comparison
                    // below skips a needless update.
                    if (changed == playlist.tracks) playlist else playlist.copy(tracks = changed)
                }
                if (updatedPlaylists != playlists) updatePlaylists(updatedPlaylists)
                _state.update { current ->
                    fun updateTracks(songs: List<SongInfo>) = songs.map { track ->
                        if (matchesSourceGroup(track, song)) withSourceAlternatives(selectedSong, track) else track
                    }
                    current.copy(
                        results = updateTracks(current.results),
                        artistTracks = updateTracks(current.artistTracks),
                        wave = updateTracks(current.wave),
                    )
                }
            }
            // Playback resumes at the current position only if the playing song belongs to the
            // same source group; otherwise it starts from zero.
            val currentPlayback = _state.value.player
            val resumeAt = currentPlayback.song
                ?.takeIf { matchesSourceGroup(it, song) }
                ?.let { currentPlayback.positionMs }
                ?: 0L
            playbackQueue.switchVersion(song, selectedSong)
            sourceSelectionJob = null
            play(selectedSong, startAtMs = resumeAt, exactVersion = true)
        }
    }

}
