package com.alsalin.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val waveStore = app.waveStore
    private val library = app.libraryStore
    val downloads = app.downloadStore

    private var playGeneration = 0L
    private var waveSessionKeys: Set<String> = emptySet()
    private val waitingForWave = MutableStateFlow<String?>(null)
    private val foreground = MutableStateFlow(true)
    private val playbackQueue = PlaybackQueue()
    private var sessionArtworkJob: Job? = null

    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    /**
     * tryEmit never suspends. Without a collector, messages are dropped.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    val player: ExoPlayer = ExoPlayer.Builder(application)
        .setAudioAttributes(AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build(), true)
        .setHandleAudioBecomingNoisy(true)
        .build()
    private var refreshJob: Job? = null
    private var lastPositionSaveMs = 0L

    // latest playback snapshot handed to the background writer; null clears the saved state
    private val playbackWrites = Channel<LibraryStore.PlaybackSnapshot?>(Channel.CONFLATED)
    private var playbackCheckpoint: LibraryStore.PlaybackSnapshot? = null

    private fun persistPlayback() {
        val queue = playbackQueue.items.toList()
        val song = _state.value.player.song
        // A snapshot is kept only with a non-empty queue and a current song. Otherwise null is
        // sent, which clears the saved state.
        playbackCheckpoint = if (queue.isNotEmpty() && song != null) {
            LibraryStore.PlaybackSnapshot(
                queue, playbackQueue.index.coerceAtLeast(0),
                _state.value.player.positionMs, playbackQueue.historyItems,
                playbackQueue.shuffle, _state.value.playbackSourceTitle
            )
        } else null
        checkpointPosition()
    }

    private fun checkpointPosition() {
        val checkpoint = playbackCheckpoint
        // The position comes from the player only while media is loaded. Otherwise the snapshot
        // keeps its recorded position.
        if (checkpoint != null && player.mediaItemCount > 0) {
            playbackCheckpoint = checkpoint.copy(positionMs = player.currentPosition.coerceAtLeast(0L))
        }
        // The channel is conflated, so trySend never suspends and only the newest snapshot waits
        // for the writer.
        playbackWrites.trySend(playbackCheckpoint)
        lastPositionSaveMs = SystemClock.elapsedRealtime()
    }

    private fun discardPlaybackCheckpoint() {
        playbackCheckpoint = null
        playbackWrites.trySend(null)
    }

    internal suspend fun collectionDownloads(): List<SongInfo> = withContext(Dispatchers.IO) {
        val keys = downloads.entries().mapTo(HashSet()) { it.key }
        library.downloaded().filter { keys.contains(key(it)) }
    }

    internal suspend fun collectionDislikes(): List<SongInfo> = withContext(Dispatchers.IO) {
        // Songs with no dislikes are left out. The rest are ordered from most disliked.
        waveStore.listening()
            .filter { it.dislikes > 0 }
            .sortedByDescending { it.dislikes }
            .map { it.song }
    }

    internal fun playSpokenAudio(tracks: List<SongInfo>, index: Int, title: String) {
        if (index !in tracks.indices) return
        // Spoken audio always plays in order.
        playbackQueue.shuffle = false
        startQueue(tracks, index, title)
    }

    internal fun playCollectionTrack(songs: List<SongInfo>, index: Int, title: String) {
        startQueue(songs, index, title)
    }

    fun playAll(songs: List<SongInfo>) {
        startQueue(songs, 0)
    }

    fun playWavePlaylist(playlist: MusicPlaylist, title: String) {
        startQueue(playlist.tracks, 0, title)
    }

    fun playShuffled(songs: List<SongInfo>) {
        if (songs.isNotEmpty()) {
            startQueue(songs.shuffled(), 0)
        }
    }

    fun searchAlbumsOfArtist(name: String) {
        setSearchKind(SearchKind.ALBUMS)
        _state.update { it.copy(query = name) }
        setTab(FeedTab.SEARCH)
        search()
    }

    private fun advanceQueue(automatic: Boolean = false) {
        if (playbackQueue.isEmpty()) return
        val current = playbackQueue.current
        val spokenAudio = current != null && isSpokenAudio(current)
        val repeat = automatic && _state.value.repeatOne
        // Spoken audio that finishes its last track on its own stops here instead of wrapping
        // around to the start.
        if (spokenAudio && automatic && !repeat && playbackQueue.index == playbackQueue.size - 1) return
        // without recorded session keys, the current wave's tracks identify the wave
        val waveKeys: Set<String> = waveSessionKeys.ifEmpty {
            _state.value.wave.mapTo(HashSet()) { Wave.recordingKey(it) }
        }
        val inWave = !spokenAudio && waveKeys.isNotEmpty() &&
            playbackQueue.items.any { waveKeys.contains(Wave.recordingKey(it)) }
        // On the last wave track, advancing waits for the wave to add tracks. A background
        // auto-advance skips this wait and falls through to the skip loop below.
        if (inWave && !repeat && playbackQueue.index == playbackQueue.size - 1 &&
            (foreground.value || !automatic)
        ) {
            val last = playbackQueue.current ?: return
            // Pausing and the message happen once per last track. Repeated calls for the same
            // track only retry the top-up.
            if (waitingForWave.value != key(last)) {
                waitingForWave.value = key(last)
                player.pause()
                refreshJob?.cancel()
                _state.update { it.copy(player = it.player.copy(isPlaying = false)) }
                _messages.tryEmit("Волна подбирает следующие треки")
            }
            resumeWaveTopUp()
            return
        }
        // in the background, skip tracks that need the YouTube Music client unless a local file exists
        if (automatic && !foreground.value && !_state.value.repeatOne) {
            // Tries at most one full pass over the queue. If no candidate is playable, only the
            // queue is republished and playback stops.
            for (attempt in 0 until playbackQueue.size) {
                val candidate = playbackQueue.next() ?: return
                if (candidate.source != "YouTubeMusicClient" || library.localFileFor(candidate) != null) {
                    play(candidate)
                    return
                }
            }
            publishQueue()
            return
        }
        val next = playbackQueue.next(automatic, _state.value.repeatOne, !inWave) ?: return
        play(next)
    }

    fun playPrevious() {
        if (playbackQueue.isEmpty()) return
        val previous = playbackQueue.previous() ?: return
        play(previous, 0L)
    }

    fun playNext() {
        if (playbackQueue.isEmpty()) {
            _messages.tryEmit("Очередь пуста")
            return
        }
        advanceQueue()
    }

    fun playNextInQueue(song: SongInfo) {
        // Only known sources, spoken audio or songs with a local file can be queued next.
        if (!ALL_SOURCES.contains(song.source) && !isSpokenAudio(song) && library.localFileFor(song) == null) {
            _messages.tryEmit("Этот провайдер недоступен")
            return
        }
        playbackQueue.insertNext(song)
        publishQueue()
        persistPlayback()
        _messages.tryEmit("Далее: " + (song.songName ?: "трек"))
    }

    fun addToQueue(song: SongInfo) {
        playbackQueue.append(listOf(song))
        publishQueue()
        persistPlayback()
        _messages.tryEmit("В очереди: " + (song.songName ?: "трек"))
    }

    fun addManyToQueue(songs: List<SongInfo>) {
        if (songs.isEmpty()) return
        playbackQueue.append(songs)
        publishQueue()
        persistPlayback()
        _messages.tryEmit("Добавлено в очередь: " + songs.size)
    }

    fun playQueueAt(index: Int) {
        val song = playbackQueue.playAt(index) ?: return
        publishQueue()
        play(song)
    }

    fun moveInQueue(from: Int, to: Int) {
        if (playbackQueue.move(from, to)) {
            publishQueue()
            persistPlayback()
        }
    }

    fun removeFromQueue(index: Int) {
        // Read before removal, because removing shifts the queue index.
        val wasCurrent = index == playbackQueue.index
        val removed = playbackQueue.removeAt(index) ?: return
        publishQueue()
        persistPlayback()
        _messages.tryEmit("Убрано из очереди: " + (removed.songName ?: "трек"))
        if (wasCurrent) {
            val next = playbackQueue.current
            // Removing the current track when nothing takes its place clears the whole queue and
            // the saved state.
            if (next == null) clearQueue() else play(next)
        }
    }

    fun clearQueue() {
        playGeneration += 1L
        refreshJob?.cancel()
        sessionArtworkJob?.cancel()
        playbackQueue.clear()
        publishQueue()
        player.stop()
        player.clearMediaItems()
        discardPlaybackCheckpoint()
        _state.update { it.copy(player = PlayerUiState()) }
        _messages.tryEmit("Очередь очищена")
    }

    internal fun resumeExternalPlayback() {
        // Resumes only when nothing is loading and nothing is playing, so it never pauses.
        if (refreshJob?.isActive != true && !player.isPlaying) {
            togglePlayPause()
        }
    }

    fun togglePlayPause() {
        // Any manual toggle cancels a pending wave wait, even while a load is running.
        waitingForWave.value = null
        if (refreshJob?.isActive == true) return
        // After a player error, the current song is loaded again at the same position rather than
        // just resumed.
        if (player.playerError != null) {
            val song = _state.value.player.song
            if (song != null) play(song, player.currentPosition)
        } else if (player.playWhenReady) {
            player.pause()
        } else if (player.mediaItemCount > 0) {
            runCatching { PlaybackService.start(getApplication<Application>()) }
            // An ended item has to be rewound and an idle player prepared before play() produces
            // sound.
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0L)
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
            player.play()
        } else {
            // With no media items loaded, the song is started from the position held in the UI
            // state.
            val song = _state.value.player.song
            if (song != null) play(song, _state.value.player.positionMs)
        }
        publishPlayer()
        checkpointPosition()
    }

    fun seekTo(fraction: Float) {
        // Falls back to the state duration when the player's is unknown. For example, 200000 ms at
        // fraction 0.25 seeks to 50000 ms.
        val duration = player.duration.takeIf { it > 0L } ?: _state.value.player.durationMs
        if (duration > 0L) {
            player.seekTo((duration * fraction).toLong())
        }
        publishPlayer(true)
        checkpointPosition()
    }
}
