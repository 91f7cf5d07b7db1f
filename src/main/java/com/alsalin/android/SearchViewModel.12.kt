package com.alsalin.android

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = (application as AlsaLinApp).appGraph.library
    private val downloads = (application as AlsaLinApp).appGraph.downloads
    // Assigned during construction.
    private val foreground: MutableStateFlow<Boolean>
    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()
    private val player: ExoPlayer

    private var lastListeningTick = 0L
    private var listenedMs = 0L
    private var listeningRecorded = false
    private val playbackQueue = PlaybackQueue()
    private val waveStore: WaveStore
    private var waveSessionKeys: Set<String> = emptySet()

    /** Pending guest-video resolve for the next queue item, keyed by song. */
    private var upcomingVideo: Pair<String, Job>? = null

    /** Pending audio-stream resolve for the next Wave track. */
    private var upcomingYoutube: UpcomingYoutube? = null

    private fun preloadYoutubeVideo(next: SongInfo?) {
        val target = next?.takeIf {
            it.source == "YouTubeMusicClient" && library.localFileFor(it) == null
        }
        val existing = upcomingVideo
        // The same song keeps its running job. When both the old and new targets are null, nothing
        // changes.
        if (existing?.first == target?.let(::key)) return
        existing?.second?.cancel()
        upcomingVideo = target?.let { song ->
            key(song) to viewModelScope.launch {
                // The wait lets quick queue changes cancel this job before any network work
                // starts.
                delay(1_500)
                resolveGuestVideo(song, 720, timeout = 10_000)
            }
        }
    }

    private fun publishQueue() {
        _state.update {
            it.copy(
                queue = playbackQueue.items.toList(),
                playHistory = playbackQueue.historyItems,
                queueTotal = playbackQueue.size,
                currentIndex = playbackQueue.index + 1,
                shuffle = playbackQueue.shuffle,
            )
        }
        // Warm up the track that follows the current one.
        preloadYoutubeVideo(playbackQueue.items.getOrNull(playbackQueue.index + 1))
        preloadWaveYoutube()
    }

    private fun observeListening(playing: Boolean = player.isPlaying) {
        val now = SystemClock.elapsedRealtime()
        // The gap since the previous tick is clamped to 0–3 s, so a first tick or a long stall
        // adds at most 3 s. The tick is also advanced while paused, so paused time is never
        // counted later.
        val delta = (now - lastListeningTick).coerceIn(0L, 3_000L)
        lastListeningTick = now
        if (!playing) return
        listenedMs += delta
        if (listeningRecorded) return
        val song = _state.value.player.song ?: return
        if (isSpokenAudio(song)) return
        // An unknown player duration is not positive, so the song's own length in seconds is used
        // instead.
        val duration = player.duration.takeIf { it > 0 } ?: (song.durationSeconds * 1_000L)
        // Example: a 240 s track needs min(30 s, 120 s) = 30 s; an 8 s track gives 4 s, which the
        // next line raises to the 5 s floor.
        val threshold = if (duration > 0L) minOf(30_000L, duration / 2L) else 30_000L
        if (listenedMs >= maxOf(threshold, 5_000L)) {
            listeningRecorded = true
            // Enrichment runs only while the app is in the foreground.
            if (foreground.value) enrichMetadata(song)
        }
    }

    private fun settleListening() {
        val song = _state.value.player.song ?: return
        if (isSpokenAudio(song)) return
        // Plays under 2 s are recorded as neither a listen nor a skip.
        if (listenedMs < 2_000L) return
        val duration = player.duration.takeIf { it > 0 } ?: (song.durationSeconds * 1_000L)
        // A play that crossed the threshold in observeListening counts as a listen, and anything
        // shorter counts as a skip. Both counters are then reset for the next track.
        if (listeningRecorded) waveStore.recordListen(song, listenedMs, duration)
        else waveStore.recordSkip(song, listenedMs, duration)
        listenedMs = 0L
        listeningRecorded = false
        _state.update { it.copy(waveTotalPlays = waveStore.totalPlays()) }
    }

    private fun refreshDownloads() {
        val entries = downloads.entries()
        _state.update {
            it.copy(
                downloadEntries = entries,
                downloadUsedBytes = entries.sumOf { entry -> entry.totalBytes },
                downloadLimitBytes = downloads.limitBytes,
                downloadCoversEnabled = downloads.downloadCovers,
                downloadLyricsEnabled = downloads.downloadLyrics,
                downloadClipsEnabled = downloads.downloadClips,
            )
        }
    }

    private fun preloadWaveYoutube() {
        // Only the next queue item is prefetched, and only while a track is current. It must be a
        // YouTube track that belongs to the Wave: either recorded in this Wave session or listed
        // in `_state.wave`.
        val candidate = playbackQueue.items.getOrNull(playbackQueue.index + 1)
            ?.takeIf { song ->
                playbackQueue.index >= 0 &&
                    song.source == "YouTubeMusicClient" &&
                    (Wave.recordingKey(song) in waveSessionKeys || _state.value.wave.any { key(it) == key(song) })
            }
        // The same candidate keeps its pending stream instead of starting another.
        if (candidate != null && upcomingYoutube?.key == key(candidate)) return
        upcomingYoutube?.stream?.cancel()
        upcomingYoutube = if (candidate != null) {
            val generation = SystemClock.elapsedRealtime()
            UpcomingYoutube(
                key(candidate),
                generation,
                viewModelScope.async {
                    // A track already stored locally needs no stream, so the result is null.
                    if (library.localFileFor(candidate) != null) return@async null
                    val client = YouTubeMusicClient(clientConfig())
                    // The client is closed under NonCancellable, so it still closes when a newer
                    // candidate cancels this job.
                    try {
                        // Give up on the prefetch after 5 s.
                        withTimeoutOrNull(5_000) {
                            resolveWaveStream(client, candidate)
                        }
                    } catch (e: IOException) {
                        // A network failure just leaves no prefetched stream.
                        null
                    } finally { withContext(NonCancellable + Dispatchers.IO) { client.close() } }
                },
            )
        } else {
            null
        }
    }

    private fun enrichMetadata(song: SongInfo) {
        if (isSpokenAudio(song)) return
        viewModelScope.launch {
            enrichMetadataNow(song)
        }
    }
}
