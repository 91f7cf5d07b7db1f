package com.alsalin.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import com.alsalin.core.model.PlaybackSelection
import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.ClipSpec
import com.alsalin.core.net.VerticalClipResolver
import com.alsalin.core.source.YouTubeMusicClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import music.control.ResolvedVideo

/**
 * Общий UI уровня приложения: навигация, экран поиска и общий плеер.
 */
class SearchViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    private var clipResolverInstance: VerticalClipResolver? = null

    private fun resolveCanvas(song: SongInfo) {
        // The previous lookup is cancelled so a slower one cannot finish after this one.
        canvasJob?.cancel()
        if (!canvasAllowedNow()) {
            // Нельзя грузить/воспроизводить видео на этой сети — убираем видео-фон.
            _state.update { it.copy(player = it.player.copy(canvas = null)) }
            return
        }
        canvasJob = viewModelScope.launch {
            val clip = withContext(Dispatchers.IO) { loadCanvasFile(song) }
                ?.let { ClipSpec.Video(it.toURI().toString(), "Скачано") }
                ?: withTimeoutOrNull(8_000) { resolveClip(song) }?.clip as? ClipSpec.Video
            // The song may have changed while the clip was resolving. A result for an older track
            // is dropped so it cannot replace the current background.
            if (_state.value.player.song?.key() != song.key()) return@launch
            _state.update { it.copy(player = it.player.copy(canvas = clip)) }
        }
    }

    /** Разрешено ли сейчас тянуть видео-клип по текущей сети (безлимитная сеть или разрешено по мобильной). */
    private fun canvasAllowedNow(): Boolean {
        // Lightweight mode or disabled animation turns video off on every network, including
        // unmetered ones.
        if (Appearance.lightweight || !Appearance.animatedCanvas) return false
        if (Appearance.canvasOverCellular) return true
        val cm = getApplication<Application>().getSystemService(
            ConnectivityManager::class.java,
        ) ?: return true
        val network = cm.activeNetwork ?: return true
        val caps = cm.getNetworkCapabilities(network) ?: return true
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Настройка Canvas сменилась: сбросить резолвер и пере-резолвить текущий трек. */
    fun onCanvasSettingsChanged() {
        // The cached resolver is dropped so the next lookup is built with the new settings.
        clipResolverInstance = null
        val song = _state.value.player.song ?: return
        if (!canvasAllowedNow()) {
            canvasJob?.cancel()
            // Видео не годится для текущей сети — убираем видео-фон.
            _state.update { it.copy(player = it.player.copy(canvas = null)) }
        } else {
            resolveCanvas(song)
        }
    }

    private fun startPlayback(
        song: SongInfo,
        positionMs: Long,
        resolvedAudio: YouTubeMusicClient.AudioStream? = null,
        resolvedVideo: ResolvedVideo? = null,
    ) {
        val context = getApplication<Application>()
        runCatching { PlaybackService.start(context) }

        // Скачанный файл играет напрямую через file://; для видео он не используется.
        val localFile = if (resolvedVideo == null) {
            library.localFileFor(song, exactPlaybackVersion)
        } else {
            null
        }
        val url = when {
            localFile != null -> localFile.toURI().toString()
            resolvedVideo != null -> resolvedVideo.audioUrl
            else -> resolvedAudio?.url
                ?: song.downloadUrl
                ?: run {
                    // Without a URL, the player, queue and state stay untouched and the track is
                    // skipped.
                    _messages.tryEmit("Нет рабочей ссылки: ${song.songName}")
                    skipBrokenWaveTrack(song)
                    return
                }
        }

        val youTubeHeaders = buildMap {
            put(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/145.0.0.0 Mobile Safari/537.36",
            )
            // Later puts override earlier keys: song headers win over resolver headers, which win
            // over the default User-Agent. Resolver headers are skipped for local files.
            if (localFile == null) resolvedAudio?.let { putAll(it.headers) }
            putAll(song.downloadHeaders)
        }

        val http = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(youTubeHeaders)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(30_000)

        val media = MediaMetadata.Builder()
            .setTitle(song.songName ?: "XXW Music")
            .setArtist(song.singers?.takeIf { it.isNotBlank() && it != "NULL" } ?: "")
            .setAlbumTitle(song.album?.takeIf { it.isNotBlank() && it != "NULL" })
            .build()
        val converted = localFile == null && resolvedAudio?.converted == true
        val item = MediaItem.Builder()
            .setMediaId(song.key())
            .setUri(url)
            .setMediaMetadata(media)
            .apply { if (converted) setMimeType(MimeTypes.AUDIO_MPEG) }
            .build()
        val dataSourceFactory = DefaultDataSource.Factory(context, http)
        // A URL with the file scheme counts as local even when it did not come from the library.
        val isLocal = localFile != null || Uri.parse(url).scheme == "file"
        val muxed = !isLocal && resolvedVideo != null
        val source = when {
            // muxed is true only when resolvedVideo is non-null.
            muxed -> resolvedVideo!!.createSource(item)
            converted -> ProgressiveMediaSource.Factory(
                dataSourceFactory,
                DefaultExtractorsFactory().apply {
                    // converted implies resolvedAudio is non-null. Without a known duration,
                    // constant-bitrate seeking is enabled instead.
                    if (resolvedAudio!!.durationMs > 0) {
                        setMp3ExtractorFlags(4)
                    } else {
                        setConstantBitrateSeekingEnabled(true)
                    }
                },
            ).createMediaSource(item)
            isLocal -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            else -> DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item)
        }

        playbackQueue.play(song)
        playbackQueue.markPlayed(song)
        publishQueue()
        player.stop()
        // The position is reset here and restored after prepare, and only when it is positive.
        player.setMediaSource(source, true)
        player.prepare()
        if (positionMs > 0) player.seekTo(positionMs)
        player.playWhenReady = true
        lyricsJob?.cancel()
        lyricsKey = null
        _state.update {
            it.copy(
                player = PlayerUiState(
                    song = song,
                    loading = true,
                    positionMs = positionMs,
                    durationMs = resolvedAudio?.durationMs ?: 0L,
                    coverUrl = bestArtworkUrls[song.key()],
                    videoOutput = muxed,
                    videoHeights = resolvedVideo?.heights.orEmpty(),
                ),
                lyrics = null,
                lyricsLoading = false,
                lyricsError = null,
            )
        }
        persistPlayback()
        publishSessionArtwork(song, item)
    }

    /**
     * Плей у карточки: тот же трек → переключаем play/pause;
     * другой трек/источник → заменяем очередь.
     */

    fun playOrToggle(song: SongInfo) {
        val sameTrack = _state.value.player.song?.key() == song.key()
        val sourceTitle = playbackSourceTitle()
        val samePlaybackSource = _state.value.playbackSourceTitle == sourceTitle
        // A tap toggles only for the same track from the same source, and only if an item is
        // loaded or a refresh is running. Otherwise the queue is rebuilt.
        if (sameTrack && samePlaybackSource && (player.mediaItemCount > 0 || refreshJob?.isActive == true)) {
            // Трек ещё может не иметь MediaItem, но refreshJob уже активен — только переключаем.
            togglePlayPause()
        } else {
            val selected = when {
                // An open collection takes priority over the tab. An unknown tab gives an empty
                // list.
                _state.value.openCollection != null -> _state.value.collectionTracks
                _state.value.tab == FeedTab.SEARCH -> _state.value.results
                _state.value.tab == FeedTab.ARTISTS -> _state.value.artistTracks
                _state.value.tab == FeedTab.LIKES -> _state.value.likes
                _state.value.tab == FeedTab.WAVE -> _state.value.wave
                else -> emptyList()
            }
            // The source is recorded before queueing so a repeat tap on the same source toggles.
            _state.update { it.copy(playbackSourceTitle = sourceTitle) }
            setQueue(song, selected)
            play(song)
        }
    }

    private fun setQueue(song: SongInfo, songs: List<SongInfo>) {
        val queue = PlaybackSelection.from(song, songs)
        playbackQueue.setQueue(queue.songs, queue.index)
        publishQueue()
    }

    /** Плей из экрана плейлиста: ставит его треки очередью и запускает выбранный. */
    fun playFromPlaylist(id: String, index: Int) {
        val playlist = library.playlists().firstOrNull { it.id == id } ?: return
        // An unknown playlist or an out-of-range index is ignored without a message.
        if (index !in playlist.tracks.indices) return
        startQueue(playlist.tracks, index, playlist.name)
    }

}
