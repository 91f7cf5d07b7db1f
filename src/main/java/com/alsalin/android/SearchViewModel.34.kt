package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.TrackGenreClient
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope

/**
 * State holder for the search screen. It also owns the shared player and hands it back to
 * [PlayerHolder] when it is cleared.
 */
class SearchViewModel(app: Application) : AndroidViewModel(app) {
    data class ParsedLink(
        val name: String,
        val tracks: List<SongInfo> = emptyList(),
        val error: String? = null,
    )

    data class PlaybackView(
        val track: SongInfo? = null,
        val playing: Boolean = false,
        val positionMs: Long = 0,
        val durationMs: Long = 0,
        val speed: Float = 1f,
        val loop: Int = 0,
        val videoActive: Boolean = false,
        val videoUnavailable: String = "",
        val quality: String? = null,
        val progressive: Boolean = true,
    )

    private data class UpcomingYoutube(
        val key: String,
        val createdAt: Long,
        val stream: Deferred<YouTubeMusicClient.AudioStream>,
    )

    private val app = app

    val miniTracker = PositioningTracker()

    private var positionJob: Job? = null

    internal val metadataClient = TrackGenreClient()

    private val playerListener = object : Player.Listener {}

    private val playbackWrites = Channel<LibraryStore.PlaybackSnapshot>()

    /**
     * The player comes from PlayerHolder and can outlive this view model, so it is only released
     * in onCleared.
     */
    private val player: ExoPlayer = PlayerHolder.getOrCreate(app).apply {
        setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(),
            true, // let the player handle audio focus
        )
        replayGainAudioProcessor.also { replayGain = it }.attachTo(this)
    }

    internal suspend fun resolvePlayable(
        tracks: List<SongInfo>,
        quiet: Boolean,
        enabledSources: Set<String>,
        onlySources: Set<String>? = null,
    ): List<SongInfo> = coroutineScope {
        // onlySources replaces enabledSources outright rather than narrowing it, so an empty set
        // yields no tracks.
        val sources = onlySources ?: enabledSources
        tracks.filter { it.source in sources }
    }

    override fun onCleared() {
        // Listening and playback state are settled and saved first, while the player, position job
        // and write channel are still open.
        settleListening()
        persistPlayback()
        positionJob?.cancel()
        playbackWrites.close()
        metadataClient.close()
        player.removeListener(playerListener)
        // Drop every callback published in PlayerHolder so the holder keeps none after this state
        // holder is gone.
        PlayerHolder.next = null
        PlayerHolder.previous = null
        PlayerHolder.videoState = null
        PlayerHolder.videoQuality = null
        PlayerHolder.togglePlayback = null
        PlayerHolder.setVideoForeground = null
        // Only release the player when no media session still holds it
        if (PlayerHolder.session == null && PlayerHolder.player === player) {
            player.release()
            PlayerHolder.player = null
        }
        super.onCleared()
    }

    data class ServerPeers(val ownPeer: String?, val peers: List<String>)

    data class MergeResult(val merged: List<SongInfo>)

}
