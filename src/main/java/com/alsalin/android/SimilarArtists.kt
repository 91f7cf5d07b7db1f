/*
 * Looks up similar artists for a name. related() tries, in order: an in-memory map, the entry
 * stored in preferences, and finally fetch. fetch searches Deezer for the artist, then asks for
 * that artist's related list, using get for both requests. Every fetched result, empty or not, is
 * written to preferences with a timestamp. Only non-empty lists enter the memory map, so empty
 * results keep being rechecked against their short disk TTL.
 */
package com.alsalin.android

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Похожие артисты — открытый источник Deezer (не требует ключа). Ответ кэшируется
 * на диск (в `similar_artists`) на две недели. Пустой результат (в том числе при ошибке
 * сети) тоже кэшируется, но с коротким TTL — один час.
 */
class SimilarArtists(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("similar_artists", Context.MODE_PRIVATE)
    /**
     * Holds only non-empty lists, and entries here never expire while this object lives, unlike
     * the disk copies.
     */
    private val memory = ConcurrentHashMap<String, List<String>>()

    suspend fun related(artist: String, timeoutMs: Int = 3000): List<String> =
        withContext(Dispatchers.IO) {
            val key = Wave.key(artist)
            // Keys shorter than two characters return an empty list without touching the cache or
            // the network.
            if (key.length < 2) return@withContext emptyList()
            memory[key]?.let { return@withContext it }
            // cached gives null for a missing, unparsable or expired entry, which falls through to
            // a fetch. A cached empty list is returned but kept out of memory, so its TTL is
            // checked again on the next call.
            cached(key)?.let {
                if (it.isNotEmpty()) memory[key] = it
                return@withContext it
            }
            // Any exception from fetch or get, such as a timeout, a non-2xx status or bad JSON,
            // becomes an empty list, which is then stored like a real result.
            val fresh = runCatching { fetch(artist, timeoutMs) }.getOrElse { emptyList() }
            // Stored as {"t": epoch millis, "n": [names]}, the shape that cached parses.
            prefs.edit().putString(key, JSONObject()
                .put("t", System.currentTimeMillis())
                .put("n", JSONArray(fresh)).toString()).apply()
            if (fresh.isNotEmpty()) memory[key] = fresh
            fresh
        }

    private fun cached(key: String): List<String>? {
        val raw = prefs.getString(key, null) ?: return null
        return runCatching {
            val o = JSONObject(raw)
            val names = o.getJSONArray("n").let { a -> (0 until a.length()).map { a.getString(it) } }
            // Example: an empty list saved at time 0 is served until 3 600 000 ms have passed; a
            // non-empty one until 1 209 600 000 ms have passed.
            val ttl = if (names.isEmpty()) 60 * 60 * 1000L else 14 * 24 * 60 * 60 * 1000L
            if (System.currentTimeMillis() - o.getLong("t") < ttl) names else null
        }.getOrNull()
    }

    private fun fetch(artist: String, timeoutMs: Int): List<String> {
        val query = URLEncoder.encode(artist, "UTF-8")
        val found = JSONObject(get("https://api.deezer.com/search/artist?q=$query&limit=5", timeoutMs))
            .optJSONArray("data") ?: return emptyList()
        val wanted = Wave.key(artist)
        // Only a search hit whose name yields the same Wave.key as the query is used; if none of
        // the five hits match, no second request is made.
        val match = (0 until found.length()).map { found.getJSONObject(it) }
            .firstOrNull { Wave.key(it.optString("name")) == wanted } ?: return emptyList()
        val id = match.optLong("id")
        val related = JSONObject(get("https://api.deezer.com/artist/$id/related?limit=25", timeoutMs))
            .optJSONArray("data") ?: return emptyList()
        // Missing or blank names are dropped, and the rest keep the response's order.
        return (0 until related.length())
            .map { related.getJSONObject(it).optString("name") }
            .filter { it.isNotBlank() }
    }

    private fun get(url: String, timeoutMs: Int): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14)")
        }
        try {
            // Any status outside 200..299 throws IllegalStateException, which related turns into
            // an empty result.
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs whether reading succeeds or throws.
            connection.disconnect()
        }
    }
}
