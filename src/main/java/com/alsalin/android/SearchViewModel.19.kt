package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import music.control.GuestVideo
import music.control.ResolvedVideo
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    internal val library = LibraryStore(application)
    private val player: ExoPlayer = ExoPlayer.Builder(application).build()
    internal val _state = MutableStateFlow(MusicUiState())
    private var playGeneration: Long = 0
    private var pendingVideo: Deferred<ResolvedVideo?>? = null
    private var qualityJob: Job? = null
    private var refreshJob: Job? = null
    private var upcomingVideo: Pair<String, Job?>? = null

    private fun youtubeStreamUnavailable(song: SongInfo, positionMs: Long) {
        player.clearMediaItems()
        _state.update { it.copy(
            playback = PlayerUiState(song = song, positionMs = positionMs),
        ) }
        persistPlayback()
        skipBrokenWaveTrack(song)
    }

    // Resolve which stream to play before the player touches it. Downloaded songs skip
    // the audio stream lookup and play their local file.
    private fun resolveYoutubePlayback(
        song: SongInfo, startMs: Long,
        preloaded: Deferred<YouTubeMusicClient.AudioStream?>? = null,
        allowMusicVideo: Boolean = true,
    ) {
        // Captured before launching, then compared after each await.
        val generation = playGeneration
        refreshJob?.cancel()
        pendingVideo?.cancel()
        _state.update {
            it.copy(playback = PlayerUiState(song = song, resolving = true,
                positionMs = startMs))
        }
        refreshJob = viewModelScope.launch {
            val videoDeferred = async { guestLookup(allowMusicVideo, song) }.also { pendingVideo = it }
            // A downloaded song needs no stream URL resolution.
            val localFile = library.localFileFor(song, true)
            val streamDeferred = if (localFile != null) null else async { audioLookup(preloaded, song) }
            try {
                val guestVideo = awaitYoutubeVideo(videoDeferred)
                // Drop the result if playGeneration changed while the lookups were pending.
                if (generation != playGeneration) return@launch
                val stream = if (guestVideo != null && Appearance.musicVideoAllowed(getApplication())) {
                    // A usable video wins, so the audio lookup is no longer needed.
                    streamDeferred?.cancel()
                    startPlayback(song, startMs, guestVideo = guestVideo)
                    return@launch
                } else streamDeferred?.await()
                if (generation != playGeneration) return@launch
                // A non-null localFile means no stream lookup was started, so only a remote song
                // with no stream is unplayable.
                if (localFile == null && stream == null) youtubeStreamUnavailable(song, startMs)
                else startPlayback(song, startMs, preloadedAudio = stream)
            } finally {
                // Release the video lookup once this attempt ends.
                if (pendingVideo === videoDeferred) pendingVideo = null
                videoDeferred.cancel()
            }
        }
    }

    private suspend fun awaitYoutubeVideo(deferred: Deferred<ResolvedVideo?>): ResolvedVideo? = try {
        deferred.await()
    } catch (exception: CancellationException) {
        // A cancelled lookup (e.g. after the video policy is switched off) counts as no video, so
        // audio still plays. This rethrows only if this coroutine itself was cancelled.
        coroutineContext.ensureActive()
        null
    }

    internal suspend fun resolveGuestVideo(song: SongInfo, maxHeight: Int, timeoutMs: Long): ResolvedVideo? {
        if (!Appearance.musicVideoAllowed(getApplication())) return null
        if (YouTubeMusicClient.watchUrl(song) == null) return null
        val id = song.identifier ?: return null
        return try {
            withTimeoutOrNull(timeoutMs) { GuestVideo.resolve(getApplication(), id, maxHeight) }
        } catch (cancelled: CancellationException) {
            // Rethrow so timeout and parent cancellation are not swallowed by the Exception catch
            // below.
            throw cancelled
        } catch (_: Exception) {
            null
        } catch (_: LinkageError) {
            null
        }
    }

    private val state: StateFlow<MusicUiState> = _state.asStateFlow()

    fun applyMusicVideoPolicy() {
        val enabled = Appearance.musicVideoAllowed(getApplication())
        _state.update { it.copy(musicVideoAllowed = enabled) }
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, !enabled)
            .build()
        // Stop video work in flight so nothing resolved under the old policy is started.
        if (!enabled) {
            pendingVideo?.cancel()
            qualityJob?.cancel()
            upcomingVideo?.second?.cancel()
            upcomingVideo = null
        }
    }

}
