/*
 * Reads a user's playlist URLs and a playlist's tracks from the Spotify Web API, using an access
 * token the caller supplies. Both public calls go through pages, which follows the API's next
 * links, collects each page's items objects, and stops when no next link remains. The shared
 * OkHttp client has a 20-second call timeout and does not follow redirects, so a response can't
 * carry the bearer token to another host. No state is kept between calls.
 */
package com.alsalin.core.transfer

import com.alsalin.core.util.JsonUtil
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object SpotifyProfileSync {
    private val http = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).followRedirects(false).build()

    /**
     * Accepts open.spotify.com/user/<id> links, optionally with an intl- segment first. For
     * example, /intl-de/user/abc reduces to [user, abc] and queries /v1/users/abc/playlists.
     * Duplicate playlist ids are collapsed before the URLs are built.
     */
    fun playlistUrls(profile: String, token: String): List<String> {
        require(token.isNotBlank()) { "Spotify: для профиля нужен access token в настройках. Публичный плейлист можно перенести без него" }
        val url = profile.toHttpUrl()
        if (url.host != "open.spotify.com") throw IllegalArgumentException("Нужен профиль open.spotify.com/user/…")
        // Localized links carry a leading "intl-xx" segment before /user/<id>
        val parts = url.pathSegments.filter { it.isNotBlank() }.let {
            if (it.firstOrNull()?.startsWith("intl-") == true) it.drop(1) else it
        }
        if (parts.size != 2 || parts[0] != "user") throw IllegalArgumentException("Нужен профиль open.spotify.com/user/…")
        return pages("https://api.spotify.com/v1/users/${parts[1]}/playlists?limit=50", token)
            .mapNotNull { JsonUtil.str(it, "id") }
            .distinct()
            .map { "https://open.spotify.com/playlist/$it" }
    }

    /**
     * Rows without a track object, id or name are dropped. A missing artist list, album or
     * duration becomes empty text or zero, and durations are truncated to whole seconds, so 215999
     * ms gives 215.
     */
    fun tracks(playlistId: String, token: String): List<SpotifyLinkTrack> {
        return pages("https://api.spotify.com/v1/playlists/$playlistId/tracks?limit=100", token).mapNotNull { row ->
            val track = JsonUtil.obj(row, "track") ?: return@mapNotNull null
            val id = JsonUtil.str(track, "id") ?: return@mapNotNull null
            val title = JsonUtil.str(track, "name") ?: return@mapNotNull null
            val album = JsonUtil.obj(track, "album")
            SpotifyLinkTrack(
                id = id,
                title = title,
                artists = JsonUtil.array(track, "artists").orEmpty().filterIsInstance<JsonObject>().mapNotNull { JsonUtil.str(it, "name") }.joinToString(", "),
                album = JsonUtil.str(album, "name").orEmpty(),
                durationSeconds = (JsonUtil.long(track, "duration_ms") ?: 0L) / 1000,
                coverUrl = JsonUtil.array(album, "images").orEmpty().filterIsInstance<JsonObject>().firstOrNull()?.let { JsonUtil.str(it, "url") },
            )
        }
    }

    private fun pages(start: String, token: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        val fetched = linkedSetOf<String>()
        var next: String? = start
        while (next != null) {
            val request = next ?: break
            val url = request.toHttpUrl()
            // The token is only ever sent to the Spotify API host
            if (url.scheme != "https" || url.host != "api.spotify.com" || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) throw IllegalArgumentException("Spotify: неверный адрес страницы API")
            // fetched records every URL already requested, so a next link that points back to an
            // earlier page fails instead of looping forever.
            if (!fetched.add(request)) error("Spotify повторил страницу списка")
            val json = http.newCall(Request.Builder().url(url).header("Authorization", "Bearer ${token.trim()}").build()).execute().use {
                when (it.code) {
                    401 -> error("Spotify: токен истёк. Обновите access token в настройках")
                    403 -> error("Spotify: нет доступа к профилю или плейлисту. Проверьте права приложения")
                    429 -> error("Spotify ограничил запросы. Повторите позже")
                }
                if (!it.isSuccessful) error("Spotify: HTTP ${it.code}")
                // next is cleared for each page, so only a next link taken from this page's body
                // can continue the loop.
                next = null
                JsonUtil.parseObject(it.body?.string()) ?: error("Spotify: неверный ответ API")
            }
            out += JsonUtil.array(json, "items").orEmpty().filterIsInstance<JsonObject>()
            // A next link that isn't https ends paging quietly, and the check at the top of the
            // loop rejects any other host.
            JsonUtil.str(json, "next")?.takeIf { it.startsWith("https://") }?.let { next = it }
        }
        return out
    }
}
