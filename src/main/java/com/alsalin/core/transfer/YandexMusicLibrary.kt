/*
 * Reads a user's Yandex Music library through its JSON API using an OAuth token and assembles it
 * into one YandexLibrary. Every request goes through get, which runs on the IO dispatcher and
 * parses the body as a JSON object. It turns authorization errors into YandexAuthException, and
 * turns other API errors into a logged warning and null. library resolves the uid first, then
 * fetches likes, album tracks and playlist details one request at a time. parseTrack and
 * artistNames normalise the differently shaped entries.
 */
package com.alsalin.core.transfer

import com.alsalin.core.net.HttpClient
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import com.alsalin.core.util.LoggerHandle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Yandex.Music library reader over the Music API (api.music.yandex.net),
 * authenticated with an OAuth token: account, liked tracks / artists / albums,
 * playlists with tracks.
 */
class YandexMusicLibrary(
    private val token: String,
    private val logger: LoggerHandle = LoggerHandle.SILENT,
) {
    /**
     * One client serves every request and is released only by close.
     */
    private val http = HttpClient(retries = 2, followRedirects = true, timeoutSeconds = 12L)

    /**
     * A blank token makes account return null and library return an empty result without any
     * request.
     */
    val isConfigured: Boolean get() = token.isNotBlank()

    private fun headers(): Map<String, String> =
        mapOf(
            "Authorization" to "OAuth $token",
            "X-Yandex-Music-Client" to "YandexMusicAndroid/24023621",
            "Accept-Language" to "ru",
            "User-Agent" to "Yandex-Music-API",
        )

    private suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonObject? =
        withContext(Dispatchers.IO) {
            // A failed request or unreadable body yields null, which callers treat as missing data
            // rather than an error.
            val text = http.get("$API$path", query, headers())?.use { it.textOrNull() }
                ?: return@withContext null
            val obj = JsonUtil.parseObject(text) ?: return@withContext null
            val error = JsonUtil.obj(obj, "error")
            // Only the error names unauthorized and invalid_token, compared case-insensitively,
            // throw, so the whole library load aborts instead of returning partial data.
            if (error != null) {
                val name = JsonUtil.str(error, "name").orEmpty()
                if (name.equals("unauthorized", true) || name.equals("invalid_token", true)) {
                    throw YandexAuthException("Токен Яндекса не принят. Получите новый токен.")
                }
                // Falls back to the error name when no message is given.
                logger.warning("YandexMusic.$path >>> " + (JsonUtil.str(error, "message") ?: name))
                return@withContext null
            }
            obj
        }

    /** Account display name, login or uid; null when unavailable. */
    suspend fun account(): String? {
        if (!isConfigured) return null
        val status = get("/account/status") ?: return null
        val account = JsonUtil.obj(JsonUtil.obj(status, "result"), "account") ?: return null
        return JsonUtil.str(account, "displayName") ?: JsonUtil.str(account, "login") ?: JsonUtil.str(account, "uid")
    }

    /**
     * Sends the same status request as account, so library issues it twice.
     */
    private suspend fun uid(): String? {
        val status = get("/account/status") ?: return null
        return JsonUtil.str(JsonUtil.obj(JsonUtil.obj(status, "result"), "account"), "uid")
    }

    suspend fun library(): YandexLibrary {
        if (!isConfigured) return YandexLibrary("", emptyList(), emptyList(), emptyList(), emptyList())
        // Every per-user path needs the uid, so its absence is reported as a token problem rather
        // than an empty library.
        val userId = uid() ?: throw YandexAuthException("Не удалось определить аккаунт Яндекса по токену")
        val user = account() ?: userId

        val likedTracks =
            get("/users/$userId/likes/tracks")
                ?.let { JsonUtil.array(JsonUtil.obj(JsonUtil.obj(it, "result"), "library"), "tracks").orEmpty() }
                ?.mapNotNull { parseTrack(it as? JsonObject) }
                .orEmpty()

        val likedArtists =
            get("/users/$userId/likes/artists")
                ?.let { entries(JsonUtil.obj(JsonUtil.obj(it, "result"), "library"), "artists") }
                ?.mapNotNull { JsonUtil.str(it, "name") ?: JsonUtil.str(JsonUtil.obj(it, "artist"), "name") }
                .orEmpty()

        val likedAlbums =
            get("/users/$userId/likes/albums")
                ?.let { entries(JsonUtil.obj(JsonUtil.obj(it, "result"), "library"), "albums") }
                ?.take(24)
                ?.mapNotNull { entry ->
                    val album = JsonUtil.obj(entry, "album") ?: entry
                    val albumId = JsonUtil.str(album, "id") ?: return@mapNotNull null
                    val title = JsonUtil.str(album, "title") ?: return@mapNotNull null
                    YandexAlbum(albumId, title, artistNames(album), runCatching { albumTracks(albumId) }.getOrElse { emptyList() })
                }
                .orEmpty()

        val playlistList =
            (get("/users/$userId/playlists/list")?.get("result") as? JsonArray)
                .orEmpty()
                .filterIsInstance<JsonObject>()
        val playlists =
            playlistList.mapNotNull { offer ->
                val kind = JsonUtil.int(offer, "kind") ?: return@mapNotNull null
                val title = JsonUtil.str(offer, "title") ?: "Плейлист $kind"
                val detail = get("/users/$userId/playlists/$kind")
                val result = JsonUtil.obj(detail, "result")
                YandexPlaylist(
                    kind,
                    title,
                    JsonUtil.array(result, "tracks").orEmpty().mapNotNull { parseTrack(it as? JsonObject) },
                )
            }

        // Tracks and albums are deduplicated by id, artists by exact name; playlist tracks stay as
        // returned.
        return YandexLibrary(
            user,
            likedTracks.distinctBy { it.id },
            likedArtists.distinct(),
            likedAlbums.distinctBy { it.id },
            playlists,
        )
    }

    private suspend fun albumTracks(albumId: String): List<YandexTrack> {
        if (!albumId.all { it.isDigit() }) return emptyList()
        val body = get("/albums/$albumId/with-tracks") ?: return emptyList()
        val result = JsonUtil.obj(body, "result") ?: return emptyList()
        // volumes holds one inner array per volume; they are flattened in order and repeated ids
        // dropped.
        return JsonUtil.array(result, "volumes").orEmpty()
            .flatMap { (it as? JsonArray).orEmpty().filterIsInstance<JsonObject>() }
            .mapNotNull { parseTrack(it) }
            .distinctBy { it.id }
    }

    private fun entries(owner: JsonObject?, key: String): List<JsonObject> =
        JsonUtil.array(owner, key).orEmpty().filterIsInstance<JsonObject>()

    private fun artistNames(node: JsonObject): List<String> =
        JsonUtil.array(node, "artists").orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { JsonUtil.str(it, "name") }
            .ifEmpty { listOfNotNull(JsonUtil.str(node, "artist")) }

    private fun parseTrack(item: JsonObject?): YandexTrack? {
        val t = item ?: return null
        // Accepts both entries wrapping the track under a track key and bare track objects.
        val track = JsonUtil.obj(t, "track") ?: t
        val id = JsonUtil.str(track, "id") ?: return null
        // A blank or missing title drops the track, just like a missing id.
        val title = JsonUtil.str(track, "title")?.trim().orEmpty().ifEmpty { return null }
        val album = (JsonUtil.array(track, "albums").orEmpty().firstOrNull() as? JsonObject)
            ?.let { JsonUtil.str(it, "title") }
        // Missing duration becomes zero; integer division truncates, so 185999 ms becomes 185
        // seconds.
        val durationMs = JsonUtil.long(track, "durationMs") ?: 0L
        return YandexTrack(id, title, artistNames(track), album, durationMs / 1000)
    }

    fun close() = http.close()

    private companion object {
        const val API = "https://api.music.yandex.net"
    }
}
