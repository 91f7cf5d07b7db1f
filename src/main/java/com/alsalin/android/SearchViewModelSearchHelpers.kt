package com.alsalin.android

import com.alsalin.core.lyrics.LyricsSearch
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.SearchProgress
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Shows a running track search on the status line: each source's own message, and the done and
 * total task counts summed over the sources.
 */
internal class SearchProgressListener(private val model: SearchViewModel) : SearchProgress {
    private val tasks = ConcurrentHashMap<String, Pair<Int, Int>>()

    override fun onSourceTask(source: String, message: String, completed: Int, total: Int) {
        tasks[source] = completed to total
        val done = tasks.values.sumOf { it.first }
        val all = tasks.values.sumOf { it.second }
        model._state.update {
            if (!it.isSearching) it
            else it.copy(progressText = "${sourceName(source)}: $message", progressCompleted = done, progressTotal = all)
        }
    }

    override fun onOverall(completed: Int, total: Int, message: String) {
        model._state.update {
            if (!it.isSearching) it
            else it.copy(progressText = message.ifBlank { it.progressText }, progressCompleted = completed, progressTotal = total)
        }
    }
}

/** The sign-in values one source uses, as the settings hold them; empty when none is set. */
internal class SourceCookies(val source: String, val entries: Map<String, String>)

/** Keys of the values each signing-in source reads from [SearchViewModel.clientConfig]. */
private val SOURCE_CREDENTIAL_KEYS = mapOf(
    "YandexMusicClient" to setOf("yandex_token"),
    "QobuzMusicClient" to setOf("qobuz_app_id", "qobuz_app_secret", "user_auth_token"),
    "SoundCloudMusicClient" to setOf("client_id"),
    "YouTubeMusicClient" to setOf("youtube_oauth_refresh_token"),
)

/** Sign-in values of the [sources] that have any; sources without a sign-in are left out. */
internal fun SearchViewModel.loadCookiesFiles(sources: Set<String>): List<SourceCookies> {
    val overrides = clientConfig().sourceOverrides
    return sources.mapNotNull { source ->
        SOURCE_CREDENTIAL_KEYS[source]?.let { keys -> SourceCookies(source, overrides.filterKeys { it in keys }) }
    }
}

/**
 * True for Latin text that reads like Russian typed on the English layout ("ghbdtn" for
 * "привет"): no Cyrillic, at least four letters, and under a fifth of them vowels.
 */
internal fun looksLikeBadKeyboardLayout(keyword: String): Boolean {
    val text = keyword.lowercase()
    if (text.any { it in 'а'..'я' || it == 'ё' }) return false
    val letters = text.filter { it in 'a'..'z' }
    if (letters.length < 4) return false
    return letters.count { it in "aeiouy" } * 5 < letters.length
}

/** Finds songs by a phrase of their lyrics and shows the matches, or why there are none. */
internal suspend fun SearchViewModel.runLyricsSearch(phrase: String) {
    try {
        val matches = LyricsSearch.search(phrase)
        _state.update {
            it.copy(
                isSearching = false,
                lyricMatches = matches,
                progressText = if (matches.isEmpty()) "Песня по этим словам не найдена" else "Найдено песен: ${matches.size}",
                // The screen shows progressText only while searching; an empty outcome shows as the notice.
                error = "Песня по этим словам не найдена".takeIf { matches.isEmpty() },
            )
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        _state.update { it.copy(isSearching = false, error = error.message ?: "Поиск по словам не удался") }
    }
}

/**
 * The taste profile behind a wave and the owned tracks it is seeded with: likes, saved playlist
 * tracks and downloads, without disliked artists. Likes weigh most; saved and downloaded tracks,
 * the listening history and followed artists add to the profile.
 */
internal fun SearchViewModel.buildTasteProfile(
    likes: List<SongInfo>,
    saved: List<SongInfo>,
    downloaded: List<SongInfo>,
): Pair<List<SongInfo>, TasteProfile> {
    val owned = (likes + saved + downloaded).distinctBy { Wave.recordingKey(it) }.filterNot { hasDislikedArtist(it) }
    val profile = Wave.profile(
        waveStore.coefficients(), likes, waveStore.listening(), library.followedArtists(),
        saved = saved + downloaded,
    )
    return owned to profile
}
