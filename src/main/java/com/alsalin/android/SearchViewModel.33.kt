package com.alsalin.android

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.DeezerMusicClient
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.MusicCollection
import com.alsalin.core.source.YandexMusicClient
import com.alsalin.core.source.YouTubeMusicClient
import com.alsalin.core.transfer.SpotifyLinkParser
import com.alsalin.core.transfer.SpotifyParseResult
import com.alsalin.core.transfer.SpotifyProfileSync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    val library: LibraryStore = LibraryStore(application)

    private val _state = MutableStateFlow(MusicUiState())
    val state: StateFlow<MusicUiState> = _state.asStateFlow()

    suspend fun parsePlaylistLink(link: String): ParsedLink {
        val url = link.toHttpUrlOrNull() ?: return ParsedLink(title = "", error = "Нужна полная ссылка https:// на профиль или плейлист")
        val youtubePlaylist = YouTubeMusicClient.playlistId(link)
        // YouTube links are recognised before any host check. A playlist id wins over a video id
        // when the link carries both.
        if (youtubePlaylist != null || YouTubeMusicClient.videoId(link) != null) {
            val client = YouTubeMusicClient(clientConfig())
            try {
                if (youtubePlaylist != null) {
                    val (title, tracks) = client.resolvePlaylist(youtubePlaylist)
                    return ParsedLink(title = "YouTube Music · $title", tracks = tracks)
                }
                val track = client.resolve(link)
                // When resolve returns null, the result has a generic title and an empty track
                // list rather than an error.
                return ParsedLink(title = track?.songName ?: "YouTube Music", tracks = listOf(track).filterNotNull())
            } finally {
                client.close()
            }
        }
        // Empty segments are dropped so a trailing slash does not shift the checks below. For
        // example, "/playlist/123/" becomes ["playlist", "123"].
        val parts = url.pathSegments.filter { it.isNotEmpty() }
        if (url.host in setOf("deezer.com", "www.deezer.com", "m.deezer.com")) {
            // The last segment must be numeric and directly preceded by "playlist", as in
            // "/en/playlist/123". Album and artist links get the error.
            val id = parts.lastOrNull()?.takeIf { segment ->
                segment.toLongOrNull() != null && parts.dropLast(1).lastOrNull() == "playlist"
            } ?: return ParsedLink(title = "", error = "Нужна ссылка на плейлист Deezer")
            val client = DeezerMusicClient(clientConfig())
            try {
                // The title comes from the id alone and is not fetched from Deezer.
                val collection = MusicCollection(client.source, id, CollectionKind.PLAYLIST, "Deezer · $id", null, null, 0)
                val title = collection.title
                val tracks = client.collectionTracks(collection)
                return ParsedLink(title = title, tracks = tracks)
            } finally {
                client.close()
            }
        }
        // Only the bare "/users/<name>" path counts as a profile. Deeper Yandex paths fall through
        // to the generic parser at the end.
        val yandexProfile = url.host.startsWith("music.yandex.") && parts.size == 2 && parts[0] == "users"
        // This must be tested before the general open.spotify.com branch below, which would
        // otherwise take profile links.
        val spotifyProfile = url.host == "open.spotify.com" && parts.contains("user")
        if (yandexProfile || spotifyProfile) {
            val urls = if (yandexProfile) {
                val client = YandexMusicClient(clientConfig())
                try {
                    client.profilePlaylistUrls(link)
                } finally {
                    client.close()
                }
            } else {
                SpotifyProfileSync.playlistUrls(link, library.spotifyToken)
            }
            if (urls.isEmpty()) return ParsedLink(title = "Профиль", error = "В профиле нет доступных публичных плейлистов")

            // Collects the tracks of every playlist in the profile; the first failing playlist aborts the import.
            val all = mutableListOf<SongInfo>()
            urls.forEachIndexed { index, playlistUrl ->
                _state.update { it.copy(statusText = "Профиль: плейлист ${index + 1} из ${urls.size}") }
                // Each playlist goes back through this method. The status line counts from 1, e.g.
                // "2 из 5".
                val parsed = parsePlaylistLink(playlistUrl)
                parsed.error?.let { return ParsedLink(title = "Профиль", error = it) }
                all += parsed.tracks
            }
            val title = if (yandexProfile) "Яндекс · профиль ${parts.last()}" else "Spotify · профиль"
            // A track found in several playlists is kept once, at its first position.
            return ParsedLink(title = title, tracks = all.distinctBy { it.key() })
        }
        if (url.host == "open.spotify.com") {
            return when (val parsed = SpotifyLinkParser.parse(link, logger)) {
                is SpotifyParseResult.Failure ->
                    ParsedLink(title = "Spotify", error = parsed.message)
                is SpotifyParseResult.Success -> {
                    val link = parsed.link
                    // The stored token is used only for playlists. Other kinds, or a blank token,
                    // use the tracks from the parsed link.
                    val source = if (library.spotifyToken.isNullOrBlank() || link.kind != "playlist") {
                        link.tracks
                    } else {
                        SpotifyProfileSync.tracks(link.id, library.spotifyToken)
                    }
                    ParsedLink(
                        title = "Spotify · ${link.name}",
                        tracks = source.map { track ->
                            SongInfo(
                                source = "SpotifyMusicClient",
                                rawData = mapOf("link" to link.id),
                                songName = track.title,
                                artist = track.artists.takeIf { it.isNotBlank() },
                                album = track.album.takeIf { it.isNotBlank() },
                                durationSeconds = track.durationSeconds,
                                durationText = SongInfo.formatDuration(track.durationSeconds),
                                coverUrl = track.coverUrl,
                                key = "sp_${track.id}"
                            )
                        }
                    )
                }
            }
        }
        val fallback = if (link.contains("yandex", ignoreCase = true)) "Яндекс" else "Плейлист"
        val client = MusicClient(listOf("YandexMusicClient"), clientConfig())
        val tracks = try {
            client.parsePlaylist(link)
        } finally {
            // A failing close is swallowed so that it cannot replace the parse result or the parse
            // exception.
            runCatching { client.close() }
        }
        // The title is read from the first track, so an empty result keeps the bare fallback
        // label.
        val playlistName = tracks.firstOrNull()?.rawData?.get("playlistTitle") as? String
        val title = if (playlistName.isNullOrBlank()) fallback else "$fallback · $playlistName"
        return ParsedLink(title = title, tracks = tracks)
    }

}
