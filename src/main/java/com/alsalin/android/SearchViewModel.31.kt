/*
 * Imports a playlist from a pasted link on the view model scope, then decides whether to stop and
 * show it, hand it to a transfer flow, or download it directly. While running, it updates the
 * shared `_state`, the library, the pending-transfer entries and the notifications. The `quiet`
 * flag turns off most of these UI and library writes. `importPlaylistLinkInternal` returns the
 * launched `Job`, or null when no import starts, and calls `onFinished` on every early return and
 * after the coroutine's try/catch.
 */
package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.text.Regex
import kotlin.text.RegexOption

class SearchViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * When `quiet` is true, the busy check and most state and library writes are skipped, but the
     * network import, the transfer flow, `runPlaylistDownload` and the foreground service update
     * still run.
     */
    internal fun importPlaylistLinkInternal(
        rawLink: String,
        download: Boolean = false,
        syncId: String? = null,
        onFinished: () -> Unit = {},
        quiet: Boolean = false,
    ): Job? {
        val link = Regex("https?://[^\\s<>]+", RegexOption.IGNORE_CASE)
            .find(rawLink)
            ?.value
            ?.trimEnd('.', ',', ';', ')', ']', '»', '"')
            ?: rawLink.trim()
        // Whitespace-only input ends here without touching state and without launching anything.
        if (link.isEmpty()) {
            onFinished()
            return null
        }
        // Only non-quiet calls are rejected while an import is flagged, and quiet calls never set
        // the flag, so quiet imports can overlap a visible one.
        if (!quiet && _state.value.isImporting) {
            _messages.tryEmit("Импорт уже идёт")
            onFinished()
            return null
        }
        // The flag is set before the launch, so a second call made right away already sees the
        // import as busy.
        if (!quiet) {
            _state.update {
                it.copy(
                    isImporting = true,
                    statusMessage = "Ссылка: читаем плейлист",
                    transferProgress = null,
                    linkImportRetryId = null,
                )
            }
        }
        return viewModelScope.launch {
            try {
                // A new client is built from the stored config on each call, so config changes
                // take effect on the next import.
                val apiClient = RemoteApiClient(ConfigStore.readConfig(getApplication()), LocalApiClient(getApplication()))
                val imported = apiClient.importPlaylist(link)
                // A playlist at or above the threshold, or any Steam playlist, goes to the
                // transfer branch instead of the plain download.
                val pauseBeforeDownload = imported.playlist.tracks.size >= TransferFileExecutor.MOBILE_GALLERY_TRANSFER_THRESHOLD
                val isSteamPlaylist = imported.playlist.source == "steam"

                if (!quiet) {
                    library.upsertPlaylist(imported.playlist)
                }

                val result = if (pauseBeforeDownload || isSteamPlaylist) {
                    val transferId = imported.playlist.id
                    if (!quiet) {
                        // `isImporting` is cleared before the transfer runs, so the busy guard
                        // does not block a new import during a long transfer. From here on,
                        // progress is tracked in the pending-transfer entry keyed by the playlist
                        // id.
                        _state.update {
                            it.copy(
                                isImporting = false,
                                statusMessage = imported.warning,
                                transferProgress = null,
                                selectedPlaylist = imported.playlist,
                            )
                        }
                        updatePendingTransfer(
                            transferId,
                            PendingPlaylistTransfer(
                                playlistId = transferId,
                                playlist = imported.playlist,
                                stage = "preparing",
                                storageTarget = if (imported.playlist.source == "navidrome") NavidromeApi.DEFAULT_NAVIDROME_URL else "Выберите Музыку или SoundCloud",
                                progress = 0.05,
                                statusMessage = if (imported.playlist.source == "navidrome") {
                                    "Подготовка ${imported.playlist.tracks.size} Navidrome треков..."
                                } else {
                                    "Выберите, куда перенести треки плейлиста."
                                },
                            ),
                        )
                    }
                    // Navidrome playlists always get the fixed default server as their target.
                    // Other large playlists get no target, so the user must choose one. Smaller
                    // Steam playlists use `defaultExportTarget()`.
                    val importedTarget = if (imported.playlist.source == "navidrome") {
                        SavedLibraryTarget(
                            id = NavidromeApi.DEFAULT_NAVIDROME_URL,
                            kind = "Navidrome",
                            title = "Navidrome",
                            root = NavidromeApi.DEFAULT_NAVIDROME_URL,
                        )
                    } else if (pauseBeforeDownload) {
                        null
                    } else {
                        defaultExportTarget()
                    }
                    // With no target, the result is empty, and `importedPlaylist` below falls back
                    // to the imported playlist.
                    if (importedTarget == null) {
                        TransferDownloadResult()
                    } else {
                        runTransferDownloadFlow(
                            playlist = imported.playlist,
                            target = importedTarget,
                            updateTransferProgress = { progress ->
                                if (!quiet) {
                                    // `progress` may be null, in which case the "downloading"
                                    // stage and 0.0 progress fill in. Only this entry update is
                                    // gated by `quiet`; the foreground service update after it
                                    // runs for quiet imports too.
                                    updatePendingTransfer(
                                        transferId,
                                        PendingPlaylistTransfer(
                                            playlistId = transferId,
                                            playlist = imported.playlist,
                                            stage = progress?.stage ?: "downloading",
                                            storageTarget = progress?.storageTarget ?: importedTarget.title,
                                            progress = progress?.progress ?: 0.0,
                                            statusMessage = progress?.statusMessage ?: "Подготовка переноса...",
                                        ),
                                    )
                                }
                                SteamTransferForegroundService.update(
                                    getApplication(),
                                    imported.playlist.title,
                                    progress,
                                )
                            },
                            onFileCompleted = { playlistWithSavedTracks, completedProgress ->
                                if (!quiet) {
                                    // Each finished file stores the playlist with its saved
                                    // tracks, so tracks already transferred stay recorded if a
                                    // later file fails.
                                    library.upsertPlaylist(playlistWithSavedTracks)
                                    _state.update { current ->
                                        current.copy(selectedPlaylist = playlistWithSavedTracks)
                                    }
                                    updatePendingTransfer(
                                        transferId,
                                        PendingPlaylistTransfer(
                                            playlistId = transferId,
                                            playlist = playlistWithSavedTracks,
                                            stage = completedProgress.stage,
                                            storageTarget = completedProgress.storageTarget,
                                            progress = completedProgress.progress ?: 0.0,
                                            statusMessage = completedProgress.statusMessage,
                                        ),
                                    )
                                }
                            },
                        )
                    }
                } else {
                    // This is the plain branch: a small playlist that is not from Steam, shown at
                    // once and passed on as the playlist to download.
                    if (!quiet) {
                        _state.update {
                            it.copy(
                                isImporting = false,
                                statusMessage = imported.warning,
                                transferProgress = null,
                                selectedPlaylist = imported.playlist,
                            )
                        }
                    }
                    TransferDownloadResult(playlistForDownload = imported.playlist)
                }

                val importedPlaylist = result.playlistForDownload ?: imported.playlist
                // The import task doubles as a download: the chosen target is
                // downloaded once and the resulting local copies are recorded.
                if (download && !pauseBeforeDownload && !isSteamPlaylist) {
                    // This condition can hold only for the plain branch, because the transfer
                    // branch sets one of the two flags. The download itself runs even when
                    // `quiet`; only its notification is gated.
                    runPlaylistDownload(importedPlaylist, onProgress = { progress ->
                        if (!quiet) updateDownloadNotification(importedPlaylist.title, progress)
                    })
                    if (!quiet) {
                        library.upsertPlaylist(importedPlaylist)
                        _state.update { it.copy(isSaving = false, selectedPlaylist = importedPlaylist,
                            statusMessage = "Плейлист перенесён и скачан на все устройства!") }
                        // A backup runs only after a visible download has been stored.
                        runAutoSaveBackup()
                    }
                }
            } catch (error: Exception) {
                // In quiet mode a failure is swallowed without any message, but `onFinished` below
                // still runs.
                if (!quiet) {
                    // Both busy flags are cleared, and the error text gets the log file suffix so
                    // the user can locate the log.
                    _state.update {
                        it.copy(
                            isImporting = false,
                            isSaving = false,
                            statusMessage = "${error.message ?: "Ошибка импорта по ссылке"}${logFileSuffix(getApplication())}",
                            transferProgress = null,
                        )
                    }
                    updateDownloadNotification(error.message ?: "Ошибка импорта", indeterminate = false)
                    updateImportNotification("Ошибка импорта", indeterminate = false)
                }
            }
            // Runs after both success and failure, resetting the import notification to its
            // default content.
            if (!quiet) updateImportNotification()
            onFinished()
        }
    }
}
