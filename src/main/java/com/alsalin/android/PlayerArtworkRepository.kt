/*
 * Resolves a cover-art URL for a song on the IO dispatcher and caches it in private shared
 * preferences. loadCover builds a query from the song's metadata and checks a hashed cache entry
 * first. On a miss it asks the artwork endpoint, then falls back to the iTunes Search API, and
 * caches only https links. Both network helpers use the same timeouts and return null on a non-200
 * status or an IOException.
 */
package com.alsalin.android

import android.content.Context
import com.alsalin.core.model.SongInfo
import com.alsalin.core.util.Crypto
import com.alsalin.core.util.JsonUtil
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

object PlayerArtworkRepository {
    suspend fun loadCover(context: Context, song: SongInfo): String? = withContext(Dispatchers.IO) {
        // A blank title or artist, or the literal text "NULL", ends the lookup with null, because
        // both are needed for matching.
        val title = song.songName?.takeUnless { it.isBlank() || it == "NULL" } ?: return@withContext null
        val artist = song.singers?.takeUnless { it.isBlank() || it == "NULL" } ?: return@withContext null
        val params = buildMap {
            put("s", title)
            put("a", artist)
            // Album and a positive duration are optional, so title "A B" by "C" with no album and
            // zero duration gives "s=A+B&a=C".
            song.album?.takeUnless { it.isBlank() || it == "NULL" }?.let { put("al", it) }
            if (song.durationSeconds > 0) put("d", song.durationSeconds.toString())
        }
        val query = params.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
        val prefs = context.getSharedPreferences("player_artwork", Context.MODE_PRIVATE)
        // The key hashes source, identifier and the full query together, so changed metadata
        // produces a new entry instead of reusing an old cover.
        val cacheKey = Crypto.md5Hex("${song.source}:${song.identifier}:$query")
        val now = System.currentTimeMillis()
        // Cached covers stay valid for three days
        prefs.getString(cacheKey, "")
            ?.runCatching { JSONObject(this) }
            ?.getOrNull()
            ?.takeIf { now - it.optLong("time") < 3 * 24 * 60 * 60 * 1000L }
            ?.optString("cover")
            ?.takeIf { it.startsWith("https://") }
            ?.let { return@withContext it }
        // The Apple search runs only when the first endpoint gives no usable "static" link; if
        // both fail, nothing is cached.
        val cover = requestArtwork(query, "")?.artworkLink("static")
            ?: appleStill(title, artist)
            ?: return@withContext null
        // At 200 stored entries, the whole cache is wiped instead of evicting single entries.
        if (prefs.all.size >= 200) prefs.edit().clear().apply()
        prefs.edit().putString(cacheKey, JSONObject().put("time", now).put("cover", cover).toString()).apply()
        cover
    }

    private fun appleStill(title: String, artist: String): String? {
        val encoded = URLEncoder.encode("$artist $title", "UTF-8")
        val url = URL("https://itunes.apple.com/search?term=$encoded&entity=song&limit=5")
        return (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 6_000
            readTimeout = 8_000
            try {
                // Returning here still runs the finally block, so the connection is always
                // disconnected.
                if (responseCode != 200) return null
                val root = inputStream.bufferedReader().use { reader ->
                    JsonUtil.parseObject(reader.readText())
                }
                val result = JsonUtil.array(root, "results")
                    ?.filterIsInstance<JsonObject>()
                    ?.firstOrNull {
                        // The first result whose track and artist both match after normalization
                        // is used, so near-miss results yield no cover.
                        JsonUtil.str(it, "trackName").orEmpty().normalized() == title.normalized() &&
                            JsonUtil.str(it, "artistName").orEmpty().normalized() == artist.normalized()
                    }
                // Ask for the large rendition instead of the 100px thumbnail
                JsonUtil.str(result, "artworkUrl100")?.replace("100x100bb", "1200x1200bb")
            } catch (e: IOException) {
                null
            } finally {
                disconnect()
            }
        }
    }

    /**
     * Lowercases the text and drops everything but letters and digits, so "Don't Stop!" becomes
     * "dontstop".
     */
    private fun String.normalized(): String = lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")

    private fun requestArtwork(query: String, suffix: String): JsonObject? {
        val url = URL("https://artwork.example/$suffix?$query")
        return (url.openConnection() as HttpURLConnection).run {
            connectTimeout = 6_000
            readTimeout = 8_000
            try {
                if (responseCode != 200) null else inputStream.bufferedReader().use { JsonUtil.parseObject(it.readText()) }
            } catch (e: IOException) {
                null
            } finally {
                disconnect()
            }
        }
    }

    /**
     * Rejects any value that is not an https link, matching the rule the cache check applies.
     */
    private fun JsonObject.artworkLink(name: String): String? {
        return JsonUtil.str(this, name)?.takeIf { it.startsWith("https://") }
    }
}
