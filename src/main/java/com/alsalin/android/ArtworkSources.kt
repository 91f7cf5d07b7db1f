/*
 * Picks the sharpest cover image it can find for a song and reports each better one as it is
 * found. bestCover drives the search. It tries the saved URL, then the song's own cover URL, then
 * larger variants of that URL (YouTube thumbnails or rewritten Qobuz/Apple sizes), and last the
 * iTunes, Deezer and MusicBrainz catalogue searches. Each candidate is loaded as a bitmap and
 * scored by its shorter side. Candidates stop once a score of 1000 is reached for the variants, or
 * 600 for the catalogues.
 */
package com.alsalin.android

import android.graphics.Bitmap
import com.music.bitchord.data.model.artworkAt
import com.music.bitchord.data.model.youTubeThumbnailFallback
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.YouTubeMusicClient
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Finds the highest-resolution cover available for a song, from the provider's own
 * cover URLs first and then from public catalogue searches.
 */
internal object ArtworkSources {
    /**
     * The score is the shorter side, so a 1280x720 thumbnail scores 720 and does not beat a
     * 900x900 cover.
     */
    data class Cover(val url: String, val bitmap: Bitmap) {
        val resolution: Long get() = min(bitmap.width, bitmap.height).toLong()
    }

    /**
     * Probes the saved and provider covers first, then public catalogues until a cover is
     * large enough. Candidates are compared by their decoded bitmap size; [onImprovement]
     * is called each time a sharper cover is found.
     */
    internal suspend fun bestCover(
        song: SongInfo,
        savedCover: String? = null,
        previous: Cover? = null,
        onImprovement: suspend (Cover) -> Unit = {},
    ): Cover? {
        // Starting from previous means a new candidate must beat a cover found in an earlier run,
        // and a URL equal to the current best is never reloaded.
        var best = previous
        suspend fun consider(url: String?) {
            if (url == null || url == best?.url) return
            // If the bitmap fails to load, the URL is dropped without any error.
            val bitmap = CoverCache.load(url, 1600) ?: return
            val candidate = Cover(url, bitmap)
            // A candidate must be strictly larger to win, so on a tie the earlier source (saved,
            // then provider) is kept.
            if (candidate.resolution > (best?.resolution ?: 0L)) {
                best = candidate
                onImprovement(candidate)
            }
        }

        consider(savedCover)
        consider(song.coverUrl)
        val sizes = if (song.source == "YouTubeMusicClient") {
            youtubeCovers(song)
        } else listOfNotNull(upgrade(song.coverUrl))
        for (url in sizes) {
            // The variant list is ordered from largest to smallest, so probing stops once a cover
            // of at least 1000 is held.
            if ((best?.resolution ?: 0L) >= 1000L) break
            consider(url)
        }
        val title = song.songName.orEmpty().trim()
        val artist = song.singers.orEmpty().trim()
        // The catalogue searches run only when the best cover is under 600 and the song is not
        // spoken audio. Both title and artist must also be non-blank.
        if ((best?.resolution ?: 0L) >= 600L || isSpokenAudio(song) || title.isBlank() || artist.isBlank()) return best
        // Each later catalogue is queried only if the one before it left the best cover under 600.
        consider(itunes(title, artist, timeoutMs = 2500))
        if ((best?.resolution ?: 0L) >= 600L) return best
        consider(deezer(title, artist, timeoutMs = 2500))
        if ((best?.resolution ?: 0L) >= 600L) return best
        consider(coverArtArchive(title, artist, timeoutMs = 2500))
        return best
    }

    /** Candidate YouTube thumbnail URLs for [song]; each one is probed before use. */
    internal fun youtubeCovers(song: SongInfo): List<String> {
        // Only an https cover URL is used as the base for the resized variant.
        val returned = song.coverUrl?.takeIf { it.startsWith("https://") }
        val large = artworkAt(returned, 1200)
        // The ID is the text after the last '='. For "watch?v=abc" that is "abc". If there is no
        // '=', the whole URL is kept.
        val videoId = YouTubeMusicClient.watchUrl(song)?.substringAfterLast('=')
        val stableFrames = videoId?.let { "https://i.ytimg.com/vi/$it/" }
        // The order runs from the largest request to the smallest. Nulls are dropped, and
        // duplicates keep their first position.
        return listOf(large, large?.let(::youTubeThumbnailFallback), stableFrames?.plus("maxresdefault.jpg"), stableFrames?.plus("hqdefault.jpg")).filterNotNull().distinct()
    }

    /** Looks up the artwork of the first matching iTunes Search result, scaled to 1200x1200. */
    suspend fun itunes(title: String, artist: String, timeoutMs: Int = 5000): String? = withContext(Dispatchers.IO) {
        val query = encode("$artist $title")
        val json = get("https://itunes.apple.com/search?term=$query&entity=song&limit=6&media=music", timeoutMs) ?: return@withContext null
        // Any JSON error gives null. The first result passing matches is used, and its 100x100
        // size token is rewritten to ask for 1200x1200.
        runCatching {
            val results = JSONObject(json).optJSONArray("results") ?: return@runCatching null
            (0 until results.length()).mapNotNull(results::optJSONObject).firstOrNull {
                matches(it.optString("trackName"), it.optString("artistName"), title, artist)
            }?.optString("artworkUrl100")?.takeIf(String::isNotBlank)?.replace("100x100", "1200x1200")
        }.getOrNull()
    }

    /** Looks up the XL album cover of the first matching Deezer search result. */
    suspend fun deezer(title: String, artist: String, timeoutMs: Int = 5000): String? = withContext(Dispatchers.IO) {
        val query = encode("$artist $title")
        val json = get("https://api.deezer.com/search?q=$query&limit=6", timeoutMs) ?: return@withContext null
        runCatching {
            val data = JSONObject(json).optJSONArray("data") ?: return@runCatching null
            (0 until data.length()).mapNotNull(data::optJSONObject).firstOrNull {
                // Deezer nests the artist name inside an artist object.
                matches(it.optString("title"), it.optJSONObject("artist")?.optString("name"), title, artist)
            }?.optJSONObject("album")?.optString("cover_xl")?.takeIf(String::isNotBlank)
        }.getOrNull()
    }

    /** Looks up the first MusicBrainz release and returns its Cover Art Archive front image. */
    suspend fun coverArtArchive(title: String, artist: String, timeoutMs: Int = 5000): String? = withContext(Dispatchers.IO) {
        // Only the single top release is requested, and it is not checked with matches.
        val query = encode("release:\"$title\" AND artist:\"$artist\"")
        val json = get("https://musicbrainz.org/ws/2/release?query=$query&fmt=json&limit=1", timeoutMs) ?: return@withContext null
        val releaseId = runCatching { JSONObject(json).optJSONArray("releases")?.optJSONObject(0)?.optString("id") }.getOrNull()
        releaseId?.takeIf(String::isNotBlank)?.let { "https://coverartarchive.org/release/$it/front-1200" }
    }

    /** Rewrites known Qobuz and Apple thumbnail URLs to their larger sizes. */
    fun upgrade(url: String?): String? {
        // Values not starting with "http" give null.
        val value = url?.takeIf { it.startsWith("http") } ?: return null
        // For Qobuz, a three-digit size before an image extension becomes "_max", so
        // "cover_600.jpg" becomes "cover_max.jpg".
        return when {
            "qobuz.com" in value -> value.replace(Regex("_\\d{3}(?=\\.(jpg|jpeg|png))"), "_max")
            "mzstatic.com" in value -> value.replace("100x100", "1200x1200")
            else -> value
        }
    }

    private fun matches(title: String?, artist: String?, wantTitle: String, wantArtist: String): Boolean {
        // Runs of anything other than letters and digits become one space, so "Don't Stop!"
        // becomes "don t stop".
        fun normalize(value: String?) = value.orEmpty().lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
        val returnedTitle = normalize(title); val expectedTitle = normalize(wantTitle)
        if (returnedTitle.isBlank() || expectedTitle.isBlank()) return false
        // Containment either way lets "song (remastered)" match "song".
        val titleMatch = returnedTitle == expectedTitle || returnedTitle.contains(expectedTitle) || expectedTitle.contains(returnedTitle)
        val returnedArtist = normalize(artist); val expectedArtist = normalize(wantArtist)
        // If either artist is blank after normalizing, the artist check passes.
        val artistMatch = returnedArtist.isBlank() || expectedArtist.isBlank() || returnedArtist.contains(expectedArtist) || expectedArtist.contains(returnedArtist)
        return titleMatch && artistMatch
    }

    /**
     * URLEncoder writes spaces as "+", and a literal plus is already "%2B", so this only turns
     * spaces into "%20".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Returns the response body, or null on a non-2xx status or any failure. */
    private fun get(url: String, timeoutMs: Int): String? = runCatching {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = timeoutMs; readTimeout = timeoutMs; instanceFollowRedirects = true
            setRequestProperty("User-Agent", USER_AGENT); setRequestProperty("Accept", "application/json,image/*")
            try {
                // A non-2xx status gives null. The finally block still disconnects on both paths.
                if (responseCode !in 200..299) null else inputStream.bufferedReader().use { it.readText() }
            } finally {
                disconnect()
            }
        }
    }.getOrNull()

    /**
     * This value is sent as the User-Agent on every catalogue request.
     */
    private const val USER_AGENT = "XXWMusic/1.0 (Android; artwork resolver)"
}
