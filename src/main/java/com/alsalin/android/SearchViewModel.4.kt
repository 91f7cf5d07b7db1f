package com.alsalin.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.VerticalClipResolver
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)
    private val waveStore = WaveStore(application)

    private val _state = MutableStateFlow(
        MusicUiState(
            query = library.query(),
            songs = library.songs(),
            albumsQuery = library.albumsQuery(),
            albumsScope = library.albumsScope(),
            podcasts = library.podcasts(),
            podcastsQuery = library.podcastsQuery(),
            podcastsScope = library.podcastsScope(),
            photoStatus = library.photoStatus(),
            photoSearchQuery = library.photoSearchQuery(),
            youtubePlaylistQuery = library.youtubePlaylistQuery(),
            youtubeMixQuery = library.youtubeMixQuery(),
            youtubeLikedQuery = library.youtubeLikedQuery(),
            spotifyFeedQuery = library.spotifyFeedQuery(),
            releasesQuery = library.releasesQuery(),
            searchMode = library.searchMode(),
            waveMode = library.waveMode(),
            waveSortCustom = library.waveSortCustom(),
            cookieReminder = library.cookieReminder(),
            playlists = library.playlists(),
            reactions = library.reactions(),
        ),
    )
    val state: StateFlow<MusicUiState> = _state
    /**
     * With no collector, tryEmit drops the message; up to 4 wait for a slow collector, and further
     * messages are dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages
    private val foreground = MutableStateFlow(false)
    private val _playerProgress = MutableStateFlow(0f)
    val playerProgress: StateFlow<Float> = _playerProgress

    @Volatile
    private var clipResolverInstance: VerticalClipResolver? = null

    private var positionJob: Job? = null
    private var lastPositionSaveMs = 0L
    private var lastListeningTick = 0L

    private val player: ExoPlayer = ExoPlayer.Builder(application).build()
    private var chartsJob: Job? = null
    private var releasesJob: Job? = null
    private var photoSyncJob: Job? = null

    // Резолвер клипов создаётся лениво при первом обращении.
    private fun clipResolver(): VerticalClipResolver =
        clipResolverInstance ?: VerticalClipResolver(
            clientConfig(),
            { library.spotifyToken.ifBlank { null } },
            Appearance.prioritizeSpotifyCanvas,
            Appearance.disableSpotifyCanvas,
            3_000L,
        ).also { clipResolverInstance = it }

    fun setForeground(visible: Boolean) {
        // Repeated calls with the same value do nothing, so cleanup and ticker restarts run only
        // on real changes.
        if (foreground.value == visible) return
        foreground.value = visible
        if (visible) {
            publishPlayer()
        } else {
            closeYoutubeCatalog()
            setPlayerVisualsVisible(false)
            photoSyncJob?.cancel()
            chartsJob?.cancel()
            releasesJob?.cancel()
            // Position is saved before a paused player is stopped.
            checkpointPosition()
            stopPausedPlayer()
        }
        updatePlaybackTicker()
    }

    private fun stopPausedPlayer() {
        val state = player.playbackState
        // Only a paused player is stopped; one that is playing keeps running in the background.
        if (!player.playWhenReady && (state == Player.STATE_READY || state == Player.STATE_BUFFERING)) {
            player.stop()
        }
    }

    private fun updatePlaybackTicker() {
        // Пока таймер работает, закрываем текущий фрагмент прослушивания, прежде чем перезапустить его.
        if (positionJob?.isActive == true) observeListening(true)
        positionJob?.cancel(); positionJob = null
        if (!player.isPlaying) return
        // The tick baseline restarts here so time spent paused or stopped is not counted as
        // listening.
        lastListeningTick = SystemClock.elapsedRealtime()
        // Visibility is read once per job; setForeground always restarts the ticker, so a change
        // takes effect on the next job.
        val visible = foreground.value
        positionJob = viewModelScope.launch {
            while (isActive && player.isPlaying) {
                if (visible) publishPlayer()
                observeListening()
                // Позицию сохраняем не чаще раза в 3 секунды.
                val now = SystemClock.elapsedRealtime()
                if (now - lastPositionSaveMs >= 3_000) checkpointPosition()
                // Частые тики нужны, только пока прогресс виден на экране.
                delay(
                    if (!visible || _playerProgress.subscriptionCount.value == 0) 1_000L
                    else if (Appearance.lightweight) 250L else 100L,
                )
            }
        }
    }

    private fun publishPlayer(forcePosition: Boolean = false) {
        if (player.mediaItemCount == 0) return
        val old = _state.value.player
        val currentSong = player.currentMediaItem?.mediaId
        // Only the song already recorded in state is published; while the player's current item
        // differs, this returns until the state is switched to that song.
        if (currentSong != old.song?.key()) return
        // ExoPlayer reports a non-positive duration until it is known, so the last known value is
        // kept.
        val duration = player.duration.takeIf { it > 0 } ?: old.durationMs
        val position = player.currentPosition.coerceAtLeast(0L)
        val playing = player.isPlaying
        val buffering = player.playbackState == Player.STATE_BUFFERING
        // Fraction example: position 30000 ms of 120000 ms gives 0.25. With unknown duration it
        // stays 0.
        _playerProgress.value = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        // Во время воспроизведения позиция в состоянии обновляется только по запросу или,
        // если длительность неизвестна, раз в секунду; прогресс идёт через _playerProgress.
        val positionChanged = position != old.positionMs && (
            forcePosition || !playing ||
                duration <= 0 && position / 1_000L != old.positionMs / 1_000L
            )
        // Nothing is written when flags, duration and the position rule are all unchanged, so
        // collectors of state see no update on every tick.
        if (old.isPlaying == playing && old.isBuffering == buffering &&
            old.durationMs == duration && !positionChanged
        ) return
        _state.update {
            it.copy(
                player = it.player.copy(
                    isPlaying = playing,
                    isBuffering = buffering,
                    positionMs = position,
                    durationMs = duration,
                ),
            )
        }
    }

    fun createPlaylist(name: String) {
        // Trimmed before cutting to 100 characters; a blank name leaves the playlists unchanged.
        val clean = name.trim().take(100).ifBlank { return }
        val next = library.playlists() + MusicPlaylist(UUID.randomUUID().toString(), clean)
        updatePlaylists(next)
    }

    fun renamePlaylist(id: String, name: String) {
        val clean = name.trim().take(100).ifBlank { return }
        // Imported playlists keep their names.
        updatePlaylists(library.playlists().map { if (it.id == id && !it.imported) it.copy(name = clean) else it })
    }

    fun deletePlaylist(id: String) {
        updatePlaylists(library.playlists().filterNot { it.id == id })
        // Незавершённые переносы удалённого плейлиста больше не нужны.
        if (_state.value.pendingPlaylistTransfers.any { it.playlistId == id }) {
            updatePendingTransfer(id, null)
        }
    }

    fun addWavePlaylist(id: String) {
        val all = library.playlists()
        // An empty playlist is not saved.
        val source = all.firstOrNull { it.id == id && it.tracks.isNotEmpty() } ?: return
        // Фиксируем текущий состав как обычный сохранённый плейлист.
        val copy = MusicPlaylist(UUID.randomUUID().toString(), source.name, source.tracks)
        updatePlaylists(all + copy)
        _messages.tryEmit("«${source.name}» добавлен в плейлисты")
    }

    fun copyPlaylist(id: String) {
        val original = library.playlists().firstOrNull { it.id == id } ?: return
        updatePlaylists(
            library.playlists() + original.copy(
                UUID.randomUUID().toString(),
                "${original.name} · копия",
                original.tracks,
                null,
                null,
            ),
        )
    }

    fun addToPlaylist(id: String, song: SongInfo) {
        val all = library.playlists()
        val current = all.firstOrNull { it.id == id && !it.imported } ?: return
        // groupSourceVersions may merge the new song into an existing entry, so an equal list
        // means it was already present.
        val tracks = groupSourceVersions(current.tracks + song)
        if (tracks == current.tracks) {
            _messages.tryEmit("Уже в плейлисте")
            return
        }
        updatePlaylists(all.map { if (it.id == id) it.copy(tracks = tracks) else it })
        // Same size means the song was merged rather than added, so it is not recorded or
        // enriched.
        if (tracks.size == current.tracks.size) return
        waveStore.recordPlaylistAdd(song)
        enrichMetadata(song)
    }

    fun removeFromPlaylist(id: String, key: String) {
        updatePlaylists(library.playlists().map { if (it.id == id && !it.imported) it.copy(tracks = it.tracks.filterNot { track -> track.key() == key }) else it })
    }

    fun moveInPlaylist(id: String, key: String, direction: Int) {
        updatePlaylists(
            library.playlists().map {
                // Imported playlists cannot be reordered.
                if (it.id != id || it.imported) return@map it
                val moved = it.tracks.toMutableList()
                val index = moved.indexOfFirst { track -> track.key() == key }
                // Direction -1 moves the track up, 1 down; an unknown key or an out-of-range
                // target leaves the order as it was.
                val target = index + direction
                if (index >= 0 && target in moved.indices) Collections.swap(moved, index, target)
                it.copy(tracks = moved)
            },
        )
    }

}
