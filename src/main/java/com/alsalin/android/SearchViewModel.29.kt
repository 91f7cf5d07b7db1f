package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.alsalin.core.model.SongInfo
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SearchViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private var releasesJob: Job? = null
    internal val library = LibraryStore(application)
    internal val foreground = MutableStateFlow(false)

    internal val _state = MutableStateFlow(
        MusicUiState(
            playlists = library.playlists(),
            likes = library.likes(),
            followedArtists = library.followedArtists()
        )
    )
    private val state: StateFlow<MusicUiState> = _state.asStateFlow()

    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)

    internal fun applyImport(report: YandexImportReport) {
        val exactLiked = report.liked.mapNotNull { match ->
            match.song?.takeIf { match.confidence == MatchConfidence.EXACT }
        }
        var likedAdded = 0
        var skipped = 0
        // Only exact matches are liked; a false from addLike is counted as skipped.
        exactLiked.forEach { song -> if (library.addLike(song)) likedAdded++ else skipped++ }

        var playlistsAdded = 0
        // Creates one playlist per imported entry from its exact matches, unless a playlist with that name exists.
        fun importNamed(source: List<Pair<String, List<ImportMatch>>>, prefix: String) {
            source.forEach { (title, matches) ->
                val songs = matches.filter { it.confidence == MatchConfidence.EXACT }
                    .mapNotNull { it.song }
                    .distinctBy { it.key() }
                if (songs.isNotEmpty()) {
                    val name = prefix + title
                    // The playlist list is reread on every entry, so two entries with the same
                    // title in one report produce only one playlist.
                    if (library.playlists().none { it.name.equals(name, ignoreCase = true) }) {
                        library.savePlaylists(library.playlists() + MusicPlaylist(UUID.randomUUID().toString(), name, songs))
                        playlistsAdded++
                    }
                }
            }
        }

        importNamed(report.playlists, "Яндекс · ")
        importNamed(report.albums, "Яндекс · Альбом · ")

        // Doubtful matches from liked tracks, playlists and albums all go into one review
        // playlist, deduplicated by key. It is only created when no playlist has exactly that
        // name, so later doubtful matches are not added to an existing one.
        val doubtful = (report.liked + report.playlists.flatMap { it.second } + report.albums.flatMap { it.second })
            .filter { it.confidence == MatchConfidence.DOUBTFUL }
            .mapNotNull { it.song }
            .distinctBy { it.key() }
        if (doubtful.isNotEmpty() &&
            library.playlists().none { it.name == "Перенос · требует проверки" }
        ) {
            library.savePlaylists(
                library.playlists() + MusicPlaylist(UUID.randomUUID().toString(), "Перенос · требует проверки", doubtful)
            )
            playlistsAdded++
        }

        // Calls toggleFollowArtist for every artist and counts only the calls that return true.
        val followed = report.artists.count(library::toggleFollowArtist)
        val finalReport = report.copy(
            likedAdded = likedAdded,
            playlistsAdded = playlistsAdded,
            artistsFollowed = followed,
            skipped = skipped
        )
        // Rereads the library after all the writes, so the state reflects every change at once.
        _state.update {
            it.copy(
                playlists = library.playlists(),
                likes = library.likes(),
                followedArtists = library.followedArtists(),
                likedVersionKeys = library.likes().versionKeys(),
                importReport = finalReport
            )
        }
        // tryEmit never suspends, so the message is dropped when the buffer is full.
        _messages.tryEmit(
            "Перенос: ${finalReport.exact} точных, ${finalReport.doubtful} под вопросом, ${finalReport.unmatched} не найдено"
        )
    }

    fun dismissImportReport() {
        _state.update { it.copy(importReport = null) }
    }

    fun syncPlaylist(id: String) {
        // An unknown id, or a playlist without syncUrl, does nothing.
        val playlist = library.playlists().firstOrNull { it.id == id } ?: return
        playlist.syncUrl?.let { importPlaylistLink(it, syncPlaylistId = id) }
    }

    fun refreshReleases(force: Boolean = false) {
        if (!foreground.value) return
        // Skips the refresh while a previous one is still running, so two jobs never overlap.
        if (releasesJob?.isActive == true) return
        val current = _state.value.playlists.firstOrNull { it.id == "xxw-new-releases" }
        // The releases playlist is considered stale after 12 hours.
        val stale = current == null || current.tracks.isEmpty() ||
            System.currentTimeMillis() - current.lastSyncedAt > 43_200_000L
        if (!force && !stale) return
        if (_state.value.isImporting) return
        releasesJob = importPlaylistLinkInternal(
            "https://music.yandex.ru/playlists/b54811f9-4c5c-9f92-900a-ba8979dd5216",
            false,
            "xxw-new-releases",
            silent = true
        )
    }
}
