/*
 * Imports a playlist from a link into the library, optionally downloading its tracks. run drives
 * process and then calls finish on success, on error, and on cancellation, rethrowing
 * cancellation. process parses the link on the IO dispatcher and resolves remote tracks to
 * playable ones. It keeps unresolved tracks as a pending transfer, merges the playable tracks into
 * an existing or new playlist, and writes it back. When quiet is set, every state, message and
 * pending-transfer update is skipped, but the playlist write and the download still happen.
 */
package com.alsalin.android

import com.alsalin.core.source.isPreviewRecording
import com.alsalin.core.transfer.TransferTrackMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

internal class ImportPlaylistLinkInternalLambda(
    private val quiet: Boolean,
    private val model: SearchViewModel,
    private val syncId: String?,
    private val link: String,
    private val download: Boolean,
    private val onFinished: () -> Unit
) {
    /**
     * Import state is reset only when not quiet, but onFinished runs in every case.
     */
    private fun finish() {
        if (!quiet) model._state.update { it.copy(isImporting = false, importProgress = "") }
        onFinished()
    }
    private fun showError(error: Throwable) {
        // Only messages starting with one of the two prefixes are shown as they are; a null or any
        // other message is replaced by the generic text.
        val message = error.message?.takeIf { it.startsWith("Spotify:") || it.startsWith("Яндекс") }
            ?: "Импорт не удался. Проверьте ссылку и соединение"
        if (!quiet) {
            model._state.update { it.copy(linkImportResult = message) }
            model._messages.tryEmit(message)
        }
    }
    suspend fun run() {
        try {
            process()
        } catch (cancelled: CancellationException) {
            finish()
            throw cancelled
        } catch (error: Throwable) {
            try {
                // The finally makes finish run even if reporting the error throws.
                showError(error)
            } finally {
                finish()
            }
            return
        }
        finish()
    }
    private suspend fun process() {
        val parsed = withContext(Dispatchers.IO) { model.parsePlaylistLink(link) }
        // A parse error ends the import after reporting it; run then calls finish.
        parsed.error?.let { message ->
            if (!quiet) {
                model._state.update { it.copy(linkImportResult = message) }
                model._messages.tryEmit(message)
            }
            return
        }
        val parsedName = parsed.title
        val remoteTracks = parsed.tracks
        if (remoteTracks.isEmpty()) {
            if (!quiet) {
                val message = "По ссылке не нашлось треков"
                model._state.update { it.copy(linkImportResult = "Плейлист пустой, приватный или ссылка не поддерживается") }
                model._messages.tryEmit(message)
            }
            return
        }
        if (!quiet) {
            val progress = "Ссылка: ${remoteTracks.size} треков, проверяем записи"
            model._state.update { it.copy(importProgress = progress) }
        }
        val enabled = supportedSources(model._state.value.activeSources)
        // Only the new-releases sync id narrows resolution to this source set; otherwise null is
        // passed.
        val releaseSearchSources = if (syncId == "xxw-new-releases") setOf("DeezerMusicClient") else null
        val resolved = model.resolvePlayable(remoteTracks, releaseSearchSources, enabled, quiet)
        // resolved lines up by index with remoteTracks, and null entries become pending: 10 remote
        // tracks with 7 resolved give 7 playable and 3 pending.
        val playableTracks = resolved.filterNotNull()
        val pendingTracks = remoteTracks.withIndex()
            .filter { (index, _) -> resolved[index] == null }
            .map { it.value }
        val isNewReleases = syncId == "xxw-new-releases"
        val fallbackName = if (isNewReleases) "Новые релизы" else parsedName?.takeIf { it.isNotBlank() } ?: "Плейлист"
        val existingPlaylist = model.library.playlists().firstOrNull { it.id == syncId || it.syncUrl == link }
        val previousPending = model._state.value.pendingPlaylistTransfers.firstOrNull { it.url == link }
        // The id comes from the matching existing playlist, then syncId, then an earlier pending
        // transfer for the same link, and only then a new UUID, so re-importing a link reuses its
        // id.
        val playlistId = existingPlaylist?.id
            ?: syncId
            ?: previousPending?.playlistId
            ?: UUID.randomUUID().toString()
        // Null when every remote track resolved.
        val originalPending = pendingTracks.takeIf { it.isNotEmpty() }?.let {
            PendingPlaylistTransfer(
                playlistId = playlistId,
                name = existingPlaylist?.name ?: fallbackName,
                url = link,
                download = download,
                tracks = it
            )
        }

        // With nothing playable, no playlist is written; only the pending transfer and retry id
        // are recorded.
        if (playableTracks.isEmpty()) {
            if (!quiet) {
                model.updatePendingTransfer(playlistId, originalPending)
                val message = "Не удалось подтвердить ни одной доступной записи из ${remoteTracks.size}"
                model._state.update { it.copy(linkImportResult = message, linkImportRetryId = playlistId) }
                model._messages.tryEmit(message)
            }
            return
        }
        val mergedTracks = if (isNewReleases) {
            // New releases replace the old tracks and are deduplicated by artist, title and
            // duration in 5-second buckets, so 182 s and 184 s share bucket 36 while 185 s falls
            // into 37.
            playableTracks.distinctBy { track ->
                "${track.singers.orEmpty().trim().lowercase()}|${track.songName.orEmpty().trim().lowercase()}|${track.durationSeconds / 5}"
            }
        } else {
            val existingPlayable = existingPlaylist?.tracks.orEmpty()
                .filter { existing -> !isPreviewRecording(existing) && playableTracks.none { resolved -> key(resolved) == key(existing) || TransferTrackMatch.matches(resolved, existing) || TransferTrackMatch.matches(existing, resolved) } }
            playableTracks + existingPlayable
        }
        val basePlaylist = existingPlaylist ?: MusicPlaylist(id = playlistId, name = fallbackName)
        val finalName = when {
            isNewReleases -> fallbackName
            else -> existingPlaylist?.name ?: "$fallbackName · ${trackCount(playableTracks.size)}"
        }
        val synced = basePlaylist.copy(
            name = finalName,
            tracks = mergedTracks,
            syncUrl = link,
            lastSyncedAt = System.currentTimeMillis()
        )
        // Any playlist with the same id is replaced, and the synced one is appended last. The
        // store's lock keeps a cloud sync from writing between this read and the write.
        synchronized(model.library) {
            val otherPlaylists = model.library.playlists().filterNot { it.id == synced.id }
            model.updatePlaylists(otherPlaylists + synced)
        }
        val onlyPartialMatches = playableTracks.size < remoteTracks.size
        val base = "Импортировано ${playableTracks.size} из ${remoteTracks.size}" + if (onlyPartialMatches) " · для остальных совпадение не подтверждено" else " · всё готово"

        if (!quiet) {
            val sourceStats = playableTracks.groupingBy { sourceName(it.source) }.eachCount().entries
                .sortedByDescending { it.value }
                .joinToString(" · ") { "${it.key} ${it.value}" }
            // The pending transfer takes the final playlist name, and the retry id is set only
            // when tracks are still pending.
            val updatedPending = originalPending?.copy(name = synced.name)
            model.updatePendingTransfer(playlistId, updatedPending)
            model._state.update {
                it.copy(
                    linkImportResult = "$base\n$sourceStats",
                    linkImportRetryId = originalPending?.playlistId
                )
            }
            model._messages.tryEmit(base)
        }
        if (download) {
            // join waits for the downloads, so finish runs only after they complete.
            model.saveAll(playableTracks, enabled).join()
        }
    }
}
