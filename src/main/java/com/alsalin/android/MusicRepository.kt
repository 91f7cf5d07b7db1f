package com.alsalin.android

import android.content.Context
import com.alsalin.core.lyrics.Lyrics
import com.alsalin.core.lyrics.LyricsFetcher
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.source.ProviderCascade
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.source.isFullStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Folder the downloaded audio lands in; the same one [SearchViewModel.clientConfig] hands the clients. */
internal fun downloadsDir(context: Context): File =
    File(context.getExternalFilesDir(null) ?: context.filesDir, "alsalin_outputs")

/**
 * Shows the running download on the status line, unless it is an automatic save. [order] counts
 * the attempts: 0 is the first stream, later ones are streams from other sources.
 */
internal fun MutableStateFlow<MusicUiState>.updateSaveProgress(
    trackKey: String,
    order: Int,
    writtenBytes: Long,
    totalBytes: Long,
    suppressed: Boolean,
) {
    if (suppressed) return
    val size = if (totalBytes > 0) "${DownloadStore.sizeLabel(writtenBytes)} из ${DownloadStore.sizeLabel(totalBytes)}"
    else DownloadStore.sizeLabel(writtenBytes)
    val attempt = if (order > 0) " · другой источник" else ""
    update { if (it.saves[trackKey] == SaveState.RUNNING) it.copy(progressText = "Скачивание: $size$attempt") else it }
}

/**
 * Downloads for the library: picks a working stream of a track, writes its audio into
 * [downloadsDir] through [MusicClient.download] and files it in [LibraryStore].
 */
internal object MusicRepository {
    /** A recording with a working link to download. */
    data class StreamResolution(val url: String, val song: SongInfo)

    /** The stream picked for a download and the lyrics found for the track, when wanted. */
    data class StreamSelection(val resolution: StreamResolution?, val lyrics: Lyrics?)

    /** The song's own stream, plus its lyrics when [withLyrics] is set; both are looked up at once. */
    suspend fun resolvePlayableStreams(
        song: SongInfo,
        config: MusicClientConfig,
        withLyrics: Boolean,
    ): StreamSelection = coroutineScope {
        val lyrics = async {
            if (withLyrics) runCatching { LyricsFetcher.fetch(song, config.logger) }.getOrNull() else null
        }
        StreamSelection(runCatching { resolvePlayableUrl(song, 0, config, emptySet()) }.getOrNull(), lyrics.await())
    }

    /** A missing or preview-only stream is searched again when the transfer names sources for it. */
    fun shouldUpgradeStreamSelection(selection: StreamSelection, transferSources: Set<String>?): Boolean =
        !transferSources.isNullOrEmpty() && selection.resolution?.song?.let(::isFullStream) != true &&
            selection.resolution?.song?.let { YouTubeMusicClient.watchUrl(it) } == null

    /**
     * Looks for a full copy of [song] in [sources]; YouTube Music is asked in parallel with the
     * others and only used when they find nothing. Without a match the selection stays as it was.
     */
    suspend fun upgradeHighQuality(
        song: SongInfo,
        selection: StreamSelection,
        scope: CoroutineScope,
        config: MusicClientConfig,
        sources: Set<String>,
    ): StreamSelection {
        val youtube = "YouTubeMusicClient"
        val others = scope.async {
            (sources - youtube).takeIf { it.isNotEmpty() }
                ?.let { ProviderCascade(it.toList(), config).findForTransfer(song).value }
        }
        val fromYoutube = scope.async {
            if (youtube in sources) ProviderCascade(listOf(youtube), config).findForTransfer(song).value else null
        }
        val found = others.await() ?: fromYoutube.await() ?: return selection
        return selection.copy(resolution = found.toResolution() ?: return selection)
    }

    /**
     * A working link for [song]: quality 0 asks the song's own source, higher ones the other
     * [sources], skipping the original.
     */
    suspend fun resolvePlayableUrl(
        song: SongInfo,
        quality: Int,
        config: MusicClientConfig,
        sources: Set<String>,
    ): StreamResolution? {
        if (quality == 0 && YouTubeMusicClient.watchUrl(song) != null) return song.toResolution()
        if (quality == 0 && isFullStream(song)) return song.toResolution()
        val order = if (quality == 0) listOf(song.source) else (sources - song.source).toList()
        if (order.isEmpty()) return null
        return ProviderCascade(order, config)
            .streamable(song, allowPreview = false, skipOriginal = quality > 0)
            .value?.toResolution()
    }

    /**
     * Downloads the first stream that works, [initialStream] first, then whatever [streamResolver]
     * finds for the next attempts. Returns the file name inside [downloadsDir]; the last download
     * error is rethrown, and without any stream the download fails.
     */
    suspend fun downloadBestQuality(
        source: SongInfo,
        initialStream: StreamResolution?,
        config: MusicClientConfig,
        streamResolver: suspend (quality: Int) -> StreamResolution?,
        onProgress: (order: Int, written: Long, total: Long, file: File?) -> Unit,
    ): String? {
        var failure: IOException? = null
        for (order in 0..1) {
            val stream = (if (order == 0) initialStream else null) ?: streamResolver(order) ?: continue
            val target = stream.song.copy(
                downloadUrl = stream.url,
                songName = stream.song.songName ?: source.songName,
            )
            onProgress(order, 0L, target.fileSizeBytes, null)
            val client = MusicClient(listOf(target.source), config)
            try {
                val file = client.download(target)
                onProgress(order, file.length(), file.length(), file)
                return file.relativeTo(File(config.workDir)).path
            } catch (error: IOException) {
                failure = error
            } finally {
                client.close()
            }
        }
        throw failure ?: IOException("Нет рабочей ссылки для скачивания")
    }

    /** Keeps the lyrics of a downloaded track in [LyricsStore]; nothing is kept without a file. */
    fun saveLrc(context: Context, lyrics: Lyrics, fileName: String?, song: SongInfo): File? =
        if (fileName == null) null else LyricsStore.save(context, song.key(), lyrics)

    /** Files the downloaded [file] in the library under the source's own title, artist and cover. */
    fun reapplyTagsFromSource(library: LibraryStore, file: File, song: SongInfo) {
        library.saveDownload(song, file.absolutePath)
        library.addSavedFile(file.absolutePath)
    }

    /** Deletes a downloaded file and every library record of it. */
    fun deleteLibraryTrack(context: Context, fileName: String, library: LibraryStore) {
        val file = File(downloadsDir(context), fileName)
        val uri = file.toURI().toString()
        library.downloaded().filter { it.downloadUrl == uri }.forEach { library.removeDownload(it.key()) }
        library.removeSavedFile(file.absolutePath)
        file.delete()
    }

    private fun SongInfo.toResolution(): StreamResolution? =
        (downloadUrl?.takeIf { it.isNotBlank() } ?: YouTubeMusicClient.watchUrl(this))?.let { StreamResolution(it, this) }
}
