package com.alsalin.android

import com.alsalin.core.lyrics.Lyrics
import com.alsalin.core.lyrics.LyricsMatch
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicCollection

/**
 * One immutable snapshot of the screen's state. Every change goes through copy(), and data-class
 * equality compares every field, so lists and maps are swapped for new instances rather than
 * mutated. The defaults describe a fresh start: nothing searched, queued or downloaded, and all
 * credential strings empty. downloadLimitBytes defaults to 1L shl 30 = 1,073,741,824 bytes (1
 * GiB).
 */
data class MusicUiState(
    val musicVideoAllowed: Boolean = true,
    val autoDownload: Boolean = false,
    val listeningCount: Int = 0,
    val searchArtistOnly: Boolean = false,
    val searchKind: SearchKind = SearchKind.TRACKS,
    val lyricMatches: List<LyricsMatch> = emptyList(),
    val collections: List<MusicCollection> = emptyList(),
    val artistHits: List<ArtistPhotos.Hit> = emptyList(),
    // Non-null while a by-artist search is waiting for its disambiguation choice.
    val artistPicker: SongInfo? = null,
    // A playlist/album/artist opened as a collection view and its resolved tracks.
    val openCollection: MusicCollection? = null,
    val collectionTracks: List<SongInfo> = emptyList(),
    val isCollectionLoading: Boolean = false,
    // The user's saved playlists.
    val playlists: List<MusicPlaylist> = emptyList(),
    val shuffle: Boolean = false,
    val repeatOne: Boolean = false,
    val playbackSpeed: Float = 1f,
    val queueItems: List<SongInfo> = emptyList(),
    val queueHistory: List<SongInfo> = emptyList(),
    val queueCount: Int = 0,
    val queuePosition: Int = 0,
    val downloads: List<DownloadEntry> = emptyList(),
    val downloadUsedBytes: Long = 0L,
    val downloadLimitBytes: Long = 1L shl 30,
    val downloadCovers: Boolean = true,
    val downloadLyrics: Boolean = true,
    // Opt-in: a track's clip is downloaded along with its audio.
    val downloadClips: Boolean = false,
    val clips: ClipUiState = ClipUiState(),
    val importReport: YandexImportReport? = null,
    val isImporting: Boolean = false,
    // The importer's running status line.
    val importProgress: String = "",
    val serviceConnecting: Boolean = false,
    // A music source's session status.
    val serviceStatus: String = "",
    val linkImportResult: String? = null,
    // Set when a playlist-link import failed, so it can be retried.
    val linkImportRetryId: String? = null,
    // Imported tracks still waiting for a playlist to be created for them.
    val pendingPlaylistTransfers: List<PendingPlaylistTransfer> = emptyList(),
    val openTransferRetryId: String? = null,
    val transferRetryMessage: String? = null,
    val yandexToken: String = "",
    val qobuzAppId: String = "",
    val qobuzAppSecret: String = "",
    val qobuzToken: String = "",
    val youtubeCatalog: String? = null,
    val youtubeImport: SongInfo? = null,
    // Own-OAuth YouTube sign-in: credentials and the in-flight device code.
    val youtubeOAuthClientId: String = "",
    val youtubeOAuthClientSecret: String = "",
    val youtubeOAuthConnected: Boolean = false,
    val youtubeOAuthBusy: Boolean = false,
    val youtubeOAuthCode: String = "",
    val youtubeOAuthUrl: String = "",
    val youtubeOAuthStatus: String = "",
    val soundcloudClientId: String = "",
    val keyword: String = "",
    val isSearching: Boolean = false,
    val progressText: String = "",
    val progressCompleted: Int = 0,
    val progressTotal: Int = 0,
    val results: List<SongInfo> = emptyList(),
    val activeSources: Set<String> = DEFAULT_SELECTION,
    val player: PlayerUiState = PlayerUiState(),
    val saves: Map<String, SaveState> = emptyMap(),
    val savedFiles: List<String> = emptyList(),
    val error: String? = null,
    // The taste-profile wave.
    val wave: List<SongInfo> = emptyList(),
    val isWaveLoading: Boolean = false,
    // Title shown for what is currently playing.
    val playbackSourceTitle: String? = "Сейчас звучит",
    val coefficients: Map<String, Float> = emptyMap(),
    val likes: List<SongInfo> = emptyList(),
    val likedKeys: Set<String> = emptySet(),
    val history: List<String> = emptyList(),
    val tab: FeedTab = FeedTab.SEARCH,
    val followedArtists: List<String> = emptyList(),
    val likedAlbums: List<MusicCollection> = emptyList(),
    val spokenFavorites: SpokenFavorites = SpokenFavorites(),
    val dislikedArtists: Set<String> = emptySet(),
    val artistFeed: String? = null,
    val artistTracks: List<SongInfo> = emptyList(),
    val isArtistLoading: Boolean = false,
    val canWiden: Boolean = false,
    // The open lyrics panel. Null until looked up or when nothing is found.
    val lyrics: Lyrics? = null,
    val isLyricsLoading: Boolean = false,
    val lyricsError: String? = null,
) {
    // This compares counts only, so any activeSources with at least as many entries as ALL_SOURCES
    // reads as fully selected, whatever names it holds. An empty selection is false unless
    // ALL_SOURCES is also empty. The value is recomputed on each read and takes no part in equals
    // or copy.
    val allSourcesSelected: Boolean
        get() = activeSources.size >= ALL_SOURCES.size
}
