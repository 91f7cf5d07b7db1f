package com.alsalin.android

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClient
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.util.LoggerHandle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

class SearchViewModel(application: Application) : AndroidViewModel(application) {
    private val library = LibraryStore(application)

    private val playbackQueue = PlaybackQueue()

    /**
     * Must follow the library property because this initializer reads from it at construction.
     */
    private val _state = MutableStateFlow(
        MusicUiState(
            playlists = library.playlists(),
            sourceSearchStates = createSearchStates(),
            recentSearches = library.recentSearches(),
            likedSongs = library.likes(),
            likedVersionKeys = versionKeys(library.likes()),
            likedAlbums = library.likedAlbums(),
        ),
    )

    val state: StateFlow<MusicUiState> = _state

    private val logger = object : LoggerHandle {
        override fun debug(msg: String) { Log.d("SearchViewModel", msg) }
        override fun info(msg: String) { Log.i("SearchViewModel", msg) }
        override fun warning(msg: String) { Log.w("SearchViewModel", msg) }
        override fun error(msg: String) { Log.e("SearchViewModel", msg) }
        override fun error(msg: String, tr: Throwable?) { Log.e("SearchViewModel", msg, tr) }
    }

    private val player = ExoPlayer.Builder(application).build()

    private fun updatePlaylists(items: List<MusicPlaylist>) {
        library.savePlaylists(items)
        _state.update { it.copy(playlists = items) }
    }

    internal suspend fun captureCloudLibrary(account: String): CloudCapture {
        val capture = withContext(Dispatchers.IO) { library.captureCloudLibrary(account) }
        publishCloudLibrary()
        return capture
    }

    internal suspend fun applyCloudLibrary(
        account: String,
        sent: CloudCapture,
        items: JsonObject,
        revision: Long,
    ) {
        val applied = withContext(Dispatchers.IO) {
            library.applyCloudLibrary(account, sent, items, revision)
        }
        // State is republished only when the library reports that the remote items were applied.
        if (applied) publishCloudLibrary()
    }

    private fun publishCloudLibrary() {
        // Liked songs are read once so that likedSongs and likedVersionKeys come from the same
        // snapshot.
        val liked = library.likes()
        _state.update {
            it.copy(
                playlists = library.playlists(),
                likedSongs = liked,
                likedVersionKeys = versionKeys(liked),
                likedAlbums = library.likedAlbums(),
            )
        }
    }

    fun toggleShuffle() {
        // The new value is derived from the published state, not from the queue's own flag.
        playbackQueue.shuffle = !_state.value.shuffle
        publishQueue()
        persistPlayback()
    }

    fun toggleRepeat() {
        _state.update { it.copy(repeatOne = !it.repeatOne) }
    }

    fun cycleSpeed() {
        // Steps 1 → 1.25 → 1.5 → 1; any other speed resets to 1x.
        val speed = when (_state.value.playbackSpeed) {
            1f -> 1.25f
            1.25f -> 1.5f
            else -> 1f
        }
        player.setPlaybackSpeed(speed)
        _state.update { it.copy(playbackSpeed = speed) }
    }

    private val outputDir: File
        get() {
            val context = getApplication<Application>()
            // Falls back to internal storage when external storage is unavailable and the call
            // returns null.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            return File(base, "alsalin_outputs")
        }

    private fun clientConfig(): MusicClientConfig {
        // Null or blank settings are left out rather than passed as empty values.
        val overrides = buildMap {
            library.yandexToken?.let { if (it.isNotBlank()) put("yandex_token", it) }
            library.qobuzAppId?.let { if (it.isNotBlank()) put("qobuz_app_id", it) }
            library.qobuzAppSecret?.let { if (it.isNotBlank()) put("qobuz_app_secret", it) }
            library.qobuzUserToken?.let { if (it.isNotBlank()) put("user_auth_token", it) }
            library.soundcloudClientId?.let { if (it.isNotBlank()) put("client_id", it) }
            library.youtubeOAuthClientId?.let { if (it.isNotBlank()) put("youtube_oauth_client_id", it) }
            library.youtubeOAuthClientSecret?.let { if (it.isNotBlank()) put("youtube_oauth_client_secret", it) }
            library.youtubeOAuthRefreshToken?.let { if (it.isNotBlank()) put("youtube_oauth_refresh_token", it) }
        }
        return MusicClientConfig(
            requestTimeout = 30,
            maxRetryTimes = 30,
            disableProxy = true,
            outputRootDir = outputDir.absolutePath,
            logger = logger,
            sourceOverrides = overrides,
        )
    }

    private fun buildClient(sources: Set<String>): MusicClient {
        return MusicClient(sources.toList(), clientConfig())
    }

    // Scores each song by keyword hits in title and artist; exact and partial title matches rank higher.
    private fun Iterable<SongInfo>.rankedFor(keyword: String): List<SongInfo> {
        val query = keyword.trim().lowercase()
        // Splits on single spaces only; repeated spaces yield empty pieces, which are dropped. An
        // empty query gives no tokens, so every song scores 0 and only the artist tiebreak
        // reorders results.
        val tokens = query.split(' ').filter { it.isNotBlank() }
        // The sort below is stable, so equal scores keep the source order, except that songs with
        // a non-blank artist come first.
        return map { song ->
            val title = song.songName.orEmpty().lowercase()
            val artist = song.singers.orEmpty().lowercase()
            val haystack = "$title $artist"
            // Worked example: query "hello world" against title "hello world" scores 2 tokens × 2
            // = 4, plus 6 for the exact title, plus 2 for containment, for 12 in total.
            var score = tokens.count { haystack.contains(it) } * 2
            // An exact title also passes the containment check below, so it gains 8 over a merely
            // partial title.
            if (query.isNotEmpty() && title == query) score += 6
            if (query.isNotEmpty() && title.contains(query)) score += 2
            song to score
        }.sortedWith(
            compareByDescending<Pair<SongInfo, Int>> { it.second }
                .thenByDescending { !it.first.singers.isNullOrBlank() },
        ).map { it.first }
    }

    fun onKeywordChange(value: String) {
        _state.update { it.copy(keyword = value) }
    }

    fun setSearchArtistOnly(value: Boolean) {
        // Turning artist-only on forces track search; turning it off leaves the search kind
        // unchanged.
        if (value) setSearchKind(SearchKind.TRACKS)
        _state.update { it.copy(searchArtistOnly = value) }
    }

}
