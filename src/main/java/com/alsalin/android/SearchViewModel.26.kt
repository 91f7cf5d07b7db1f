package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var player: ExoPlayer

    private val _state = MutableStateFlow(MusicUiState())

    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private lateinit var library: LibraryStore

    private lateinit var downloads: DownloadStore

    private lateinit var waveStore: WaveStore

    private lateinit var playbackQueue: PlaybackQueue

    private val automaticJobs = mutableMapOf<String, Job>()

    private var refreshJob: Job? = null

    private var sessionArtworkJob: Job? = null

    private var sourceSelectionJob: Job? = null

    private var playGeneration = 0L

    /** Полная остановка: очередь очищается, состояние плеера сбрасывается. */
    fun stop() {
        sourceSelectionJob?.cancel()
        sessionArtworkJob?.cancel()
        // The generation counter is bumped before the player is cleared.
        playGeneration += 1
        refreshJob?.cancel()
        player.stop()
        player.clearMediaItems()
        playbackQueue.clear()
        publishQueue()
        discardPlaybackCheckpoint()
        _state.update {
            it.copy(playback = PlayerUiState())
        }
    }

    /** Скачивание трека по запросу пользователя. */
    fun save(song: SongInfo) {
        save(song, automatic = false)
    }

    private fun save(
        song: SongInfo,
        automatic: Boolean,
        transferSources: Set<String>? = null,
    ): Job? {
        val trackKey = key(song)
        // A RUNNING key blocks a second concurrent save of the same track. The null return lets
        // saveAll workers move on without waiting.
        if (_state.value.saves[trackKey] == SaveState.RUNNING) return null
        downloads.entryFor(song)?.let { entry ->
            _state.update { it.copy(saves = it.saves + (trackKey to SaveState.DONE)) }
            if (!automatic) {
                _messages.tryEmit("Уже скачано · ${DownloadStore.sizeLabel(entry.totalBytes)}")
            }
            return null
        }
        // This check comes after the existing-entry check, so already downloaded tracks still show
        // DONE when auto-download is off.
        if (automatic && !_state.value.autoDownload) return null
        // Файл уже лежит на устройстве (другая версия, «Все скачанные») —
        // скачивать нечего, только заводим запись, чтобы статус стал «Скачано».
        library.localFileFor(song)?.let { file ->
            val canonical = (library.downloaded() + library.likes()).firstOrNull { track ->
                key(track) == trackKey || sameRecording(track, song)
            }
            // The entry is filed under the key of a matching downloaded or liked version when one
            // exists. The save status stays under this song's own key.
            val targetKey = canonical?.let { key(it) } ?: trackKey
            // This skips registering a second entry for a file path that is already recorded.
            if (downloads.entries().none { it.path == file.absolutePath }) {
                downloads.add(
                    DownloadEntry(
                        key = targetKey,
                        path = file.absolutePath,
                        totalBytes = file.length(),
                        name = song.songName.orEmpty(),
                        singers = song.singers.orEmpty(),
                        coverUrl = song.coverUrl,
                    ),
                )
            }
            _state.update {
                it.copy(
                    downloadedKeys = downloads.entries(),
                    usedBytes = downloads.usedBytes(),
                    saves = it.saves + (trackKey to SaveState.DONE),
                )
            }
            if (!automatic) _messages.tryEmit("Уже скачано · ${DownloadStore.sizeLabel(file.length())}")
            return null
        }
        // Глобальный (верхний) лимит: не стартуем заведомо нелезущий файл.
        val estimated = (song.fileSizeBytes?.takeIf { it > 0 }
            ?: (song.durationSeconds.toLong() * 40_000L).coerceAtLeast(3_145_728L))
        // When auto-download hits the limit, it skips silently; only user-started saves report it.
        if (!downloads.canFit(estimated)) {
            if (!automatic) _messages.tryEmit(limitReachedMessage(estimated))
            return null
        }
        _state.update { it.copy(saves = it.saves + (trackKey to SaveState.RUNNING)) }
        val job = viewModelScope.launch {
            try {
                var fileName: String? = null
                var bytes = 0L
                withContext(Dispatchers.IO) {
                    val sources = MusicRepository.resolvePlayableStreams(song).let { result ->
                        if (MusicRepository.shouldUpgradeStreamSelection(result, transferSources)) {
                            // The scope keeps any work started by the upgrade inside this call,
                            // finished or cancelled before downloading begins.
                            kotlinx.coroutines.coroutineScope {
                                MusicRepository.upgradeHighQuality(song, result, this)
                            }
                        } else {
                            result
                        }
                    }
                    fileName = MusicRepository.downloadBestQuality(
                        source = song,
                        initialStreamUrl = sources.resolution?.url,
                        streamResolver = { quality ->
                            MusicRepository.resolvePlayableUrl(song, quality)
                        },
                    ) { order, written, total, _ ->
                        _state.updateSaveProgress(
                            trackKey = trackKey,
                            order = order,
                            writtenBytes = written,
                            totalBytes = total,
                            suppressed = automatic,
                        )
                    }
                    // The size is 0 when no file name came back, and the limit check below then
                    // passes trivially.
                    bytes = fileName?.let { File(downloadsDir(getApplication()), it).length() } ?: 0L
                    sources.lyrics?.let { MusicRepository.saveLrc(it, fileName, song) }
                    fileName?.let { MusicRepository.reapplyTagsFromSource(it, song) }
                }
                // Лимит проверяется по реальному размеру, до регистрации файла.
                if (!downloads.canFit(bytes)) {
                    val msg = limitReachedMessage(bytes)
                    fileName?.let { MusicRepository.deleteLibraryTrack(getApplication(), it, library) }
                    _state.update { it.copy(saves = it.saves + (trackKey to SaveState.FAILED)) }
                    if (!automatic) _messages.tryEmit(msg)
                    return@launch
                }
                // Пока шло скачивание, запись могла появиться из другого сохранения
                // того же трека: тогда лишнюю копию удаляем.
                val committed = downloads.entryFor(song)
                if (committed != null) {
                    fileName?.let { MusicRepository.deleteLibraryTrack(getApplication(), it, library) }
                    _state.update {
                        it.copy(
                            downloadedKeys = downloads.entries(),
                            usedBytes = downloads.usedBytes(),
                            saves = it.saves + (trackKey to SaveState.DONE),
                        )
                    }
                    if (!automatic) _messages.tryEmit("Уже скачано · ${DownloadStore.sizeLabel(committed.totalBytes)}")
                    return@launch
                }
                downloads.add(
                    DownloadEntry(
                        key = trackKey,
                        path = fileName?.let { File(downloadsDir(getApplication()), it).absolutePath }.orEmpty(),
                        totalBytes = bytes,
                        name = song.songName.orEmpty(),
                        singers = song.singers.orEmpty(),
                        coverUrl = song.coverUrl,
                    ),
                )
                _state.update {
                    it.copy(
                        downloadedKeys = downloads.entries(),
                        usedBytes = downloads.usedBytes(),
                        saves = it.saves + (trackKey to SaveState.DONE),
                    )
                }
                if (!automatic) _messages.tryEmit("Сохранено · ${DownloadStore.sizeLabel(bytes)}")
            } catch (error: Throwable) {
                // Cancellation must propagate. Otherwise a cancelled save would be marked FAILED
                // and show an error message.
                if (error is CancellationException) throw error
                // Progress is cleared so a failed save leaves no stale progress bar.
                _state.update { it.copy(saves = it.saves + (trackKey to SaveState.FAILED), saveProgress = null) }
                if (!automatic) _messages.tryEmit(error.message ?: "Ошибка скачивания")
            } finally {
                // Automatic jobs leave the map on any outcome, including cancellation.
                if (automatic) automaticJobs.remove(trackKey)
            }
        }
        // The job is registered only for automatic saves; manual saves are not tracked here.
        if (automatic) automaticJobs[trackKey] = job
        return job
    }

    /** Включить трек и сразу начать его скачивание. */
    fun playAndSave(song: SongInfo) {
        play(song)
        save(song)
    }

    fun saveAll() = saveAll(_state.value.results)

    fun saveAll(songs: List<SongInfo>) {
        saveAll(songs, transferSources = null)
    }

    private fun saveAll(songs: List<SongInfo>, transferSources: Set<String>?): Job = viewModelScope.launch {
        // This is a snapshot taken before the IO hop. save re-checks RUNNING and existing entries,
        // so songs that change meanwhile are still skipped.
        val saves = _state.value.saves
        val pending = withContext(Dispatchers.IO) {
            songs.filter { song -> saves[key(song)] != SaveState.RUNNING && downloads.entryFor(song) == null }
        }
        if (pending.isEmpty()) {
            _messages.tryEmit("Всё уже скачано")
            return@launch
        }
        _messages.tryEmit("Скачиваю треков: ${pending.size}…")
        // Два обработчика разбирают общую очередь по одному треку.
        val queue = pending.iterator()
        // Both workers run on the parent's dispatcher, and hasNext and next have no suspension
        // between them, so each song is taken exactly once. A null from save (skipped song) moves
        // straight to the next one.
        repeat(2) {
            launch {
                while (queue.hasNext()) {
                    save(queue.next(), automatic = false, transferSources = transferSources)?.join()
                }
            }
        }
    }

    fun saveAllLikes() = saveAll(_state.value.likes)

    private fun limitReachedMessage(needBytes: Long): String =
        if (downloads.unlimited) {
            "Недостаточно свободного места на устройстве"
        } else {
            "Лимит ${DownloadStore.label(_state.value.downloadLimitBytes)} заполнен: " +
                "свободно ${DownloadStore.sizeLabel(downloads.availableBytes() ?: 0L)}, " +
                "нужно ${DownloadStore.sizeLabel(needBytes)}. Удалите скачанные треки или увеличьте лимит."
        }

    fun toggleLike(song: SongInfo) {
        val liked = library.toggleLike(song)
        val likes = library.likes()
        _state.update { it.copy(likes = likes, likedKeys = versionKeys(likes)) }
        if (liked) {
            like(song)
            syncArtistPhotos() // новый артист в лайках → подтянуть его фото
        } else {
            waveStore.recordUnlike(song)
            _messages.tryEmit("Убрано из «Нравится»")
        }
    }

    fun isLiked(song: SongInfo): Boolean = key(song) in _state.value.likedKeys

    fun removeLike(song: SongInfo) {
        library.removeLike(key(song))
        waveStore.recordUnlike(song)
        val likes = library.likes()
        _state.update { it.copy(likes = likes, likedKeys = versionKeys(likes)) }
    }

    fun clearHistory() {
        library.clearHistory()
        _state.update { it.copy(history = emptyList()) }
    }

    /** Лёгкая подстройка волны по оценке текущего трека: из ближайших трёх
     * треков очереди на следующую позицию поднимается самый подходящий. */
    private fun adaptUpcomingWave(song: SongInfo, liked: Boolean) {
        // Only the track being rated while it plays, in unshuffled order, can steer what comes
        // next.
        if (playbackQueue.shuffle || playbackQueue.current?.let(::key) != key(song)) return
        val loadedKeys = _state.value.wave.mapTo(HashSet(), ::key)
        if (key(song) !in loadedKeys) return
        val currentIndex = playbackQueue.index
        val candidates = playbackQueue.items.drop(currentIndex + 1).take(3)
        // Reordering needs at least two candidates, all from the loaded wave, so tracks the user
        // queued by hand are never shuffled.
        if (candidates.size < 2 || candidates.any { key(it) !in loadedKeys }) return
        val likedGenres = Wave.inferGenres(song)
        val likedArtists = Wave.artistNames(song.singers)
        // A dislike multiplies each affinity by -1, so the least similar candidate wins. For
        // affinities 0.2, 0.9 and 0.5, a like picks offset 1 and a dislike picks offset 0.
        val target = candidates.indices.maxByOrNull { offset ->
            adaptUpcomingWaveAffinity(likedArtists, likedGenres, candidates[offset]) *
                if (liked) 1 else -1
        } ?: return
        // Offset 0 is already next, so nothing moves. With index 4 and target 2, the item at 7
        // moves to 5.
        if (target > 0 && playbackQueue.move(currentIndex + 1 + target, currentIndex + 1)) {
            publishQueue()
            persistPlayback()
        }
    }

}
