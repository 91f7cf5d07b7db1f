/*
 * Turns a public Spotify playlist, album or track link into searchable track rows without any
 * login. It pulls the kind and id from the link, downloads the embed page, extracts the JSON from
 * its `__NEXT_DATA__` script tag, finds the first suitable entity object depth-first and maps it
 * to `SpotifyLinkTrack` values. Problems along the way are returned as a `Failure` with a
 * user-facing message instead of being thrown. These include a bad link, an HTTP error, missing or
 * unparsable JSON, no entity, no tracks, or an exception during the call. One `OkHttpClient` is
 * shared by every call.
 */
package com.alsalin.core.transfer

import com.alsalin.core.util.JsonUtil
import com.alsalin.core.util.LoggerHandle
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Публичная ссылка Spotify → список треков для поиска. Стратегия: embed-страница
 * `open.spotify.com/embed/<kind>/<id>` отдаёт JSON прямо в HTML (Next.js
 * `__NEXT_DATA__`) — список АНОНИМНО, без OAuth, без Developer приложения.
 */
object SpotifyLinkParser {

    /**
     * Each request may take 15 s to connect or between reads, and at most 20 s overall, including
     * redirects.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val LINK = Regex(
        """(?:open\.spotify\.com/(?:intl-[a-z]+/)?|spotify:)(playlist|album|track)[/:]([A-Za-z0-9]+)""",
    )
    /**
     * The lazy `.*?` with `DOT_MATCHES_ALL` captures multi-line JSON up to the first closing
     * script tag. The tag's attributes must appear exactly in this order.
     */
    private val NEXT_DATA = Regex(
        """<script id="__NEXT_DATA__" type="application/json">(.*?)</script>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    fun parse(url: String, logger: LoggerHandle = LoggerHandle.SILENT): SpotifyParseResult {
        // Uses `find`, not a full match, so text around the link is tolerated. Only the first link
        // found is used.
        val match = LINK.find(url.trim())
            ?: return SpotifyParseResult.Failure("Spotify: нужна ссылка на плейлист, альбом или трек")
        val kind = match.groupValues[1]
        val id = match.groupValues[2]

        val request = Request.Builder()
            .url("https://open.spotify.com/embed/$kind/$id")
            .header("Accept-Language", "en-US,en;q=0.9")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val html = response.body?.string().orEmpty()
                when {
                    // 451 and 404 are checked before `isSuccessful` to give them specific
                    // messages. Any other non-2xx status reports its bare code.
                    response.code == 451 -> SpotifyParseResult.Failure(
                        "Spotify: ссылка недоступна в этом регионе (HTTP 451)",
                    )
                    response.code == 404 ->
                        SpotifyParseResult.Failure("Spotify: плейлист не найден или он приватный")
                    !response.isSuccessful ->
                        SpotifyParseResult.Failure("Spotify ответил HTTP ${response.code}")
                    else -> readLink(kind, id, html)
                }
            }
        } catch (e: Exception) {
            // Only the id is logged. The user message keeps at most 80 characters of the exception
            // text, or a generic text when the message is null.
            logger.warning("SpotifyLinkParser >>> $id (${e.message})")
            SpotifyParseResult.Failure(
                "Spotify недоступен: ${e.message?.take(80) ?: "сетевая ошибка"}",
            )
        }
    }

    private fun readLink(kind: String, id: String, html: String): SpotifyParseResult {
        val blob = NEXT_DATA.find(html)?.groupValues?.get(1)
            ?: return SpotifyParseResult.Failure("Spotify: страница без данных — ссылка не плейлист?")
        val root = JsonUtil.parseObject(blob)
            ?: return SpotifyParseResult.Failure("Spotify: не разобрал ответ")
        val entity = findEntity(root)
            ?: return SpotifyParseResult.Failure("Spotify не отдал список треков (пустая страница)")

        // The title falls back from `title` to `name` to `Spotify · <id>`. The same value becomes
        // the album name of every row when the link is an album.
        val title = JsonUtil.str(entity, "title") ?: JsonUtil.str(entity, "name") ?: "Spotify · $id"
        val tracks = tracks(entity, kind, id, title)
        if (tracks.isEmpty()) {
            return SpotifyParseResult.Failure("Spotify: в ссылке нет треков")
        }
        return SpotifyParseResult.Success(SpotifyLink(kind, id, title, tracks))
    }

    /** Треки лежат либо в entity.trackList (плейлист/альбом), либо сам entity — трек. */
    private fun tracks(
        entity: kotlinx.serialization.json.JsonObject,
        kind: String,
        linkId: String,
        name: String,
    ): List<SpotifyLinkTrack> {
        val cover = coverOf(entity)
        // A present but empty `trackList` skips the single-track path and yields an empty list,
        // which `readLink` reports as having no tracks.
        val rows = JsonUtil.array(entity, "trackList")
        if (rows != null) {
            // Non-object rows and rows whose title is blank are dropped. Without a `uri`, the id
            // comes from the title's hash, so equal titles share an id. A duration of 215999 ms
            // becomes 215 s through integer division, and a missing duration becomes 0.
            return rows.filterIsInstance<kotlinx.serialization.json.JsonObject>().mapNotNull { row ->
                val title = JsonUtil.str(row, "title")?.trim()?.takeIf(String::isNotEmpty)
                    ?: return@mapNotNull null
                // каждая строка несёт свой id и длительность в мс (не в секундах!).
                SpotifyLinkTrack(
                    id = JsonUtil.str(row, "uri")?.substringAfterLast(":") ?: "item-${title.hashCode()}",
                    title = title,
                    artists = JsonUtil.str(row, "subtitle").orEmpty(),
                    album = if (kind == "album") name else "",
                    durationSeconds = (JsonUtil.long(row, "duration") ?: 0L) / 1000,
                    coverUrl = cover,
                )
            }
        }
        // Одиночный трек: сам entity несёт title/artists/duration.
        val title = JsonUtil.str(entity, "title") ?: JsonUtil.str(entity, "name") ?: return emptyList()
        // Artist names are joined with `, `. When none are found, `subtitle` is used instead.
        val artists = JsonUtil.array(entity, "artists").orEmpty()
            .filterIsInstance<kotlinx.serialization.json.JsonObject>()
            .mapNotNull { JsonUtil.str(it, "name") }
        return listOf(
            SpotifyLinkTrack(
                id = JsonUtil.str(entity, "uri")?.substringAfterLast(":") ?: linkId,
                title = title,
                artists = artists.joinToString(", ").ifBlank { JsonUtil.str(entity, "subtitle").orEmpty() },
                album = "",
                durationSeconds = (JsonUtil.long(entity, "duration") ?: 0L) / 1000,
                coverUrl = cover,
            ),
        )
    }

    /** Рекурсивно (не глубже 8 уровней) ищет объект `entity` с trackList/artists/title/name. */
    private fun findEntity(node: Any?, depth: Int = 0): kotlinx.serialization.json.JsonObject? {
        // The depth cap bounds the recursion on deeply nested JSON.
        if (depth > 8) return null
        when (node) {
            is kotlinx.serialization.json.JsonObject -> {
                // Only an object under the key `entity` that has one of these keys qualifies.
                // Otherwise the search descends into values in iteration order and returns the
                // first hit.
                val entity = node["entity"] as? kotlinx.serialization.json.JsonObject
                if (entity != null &&
                    (entity.containsKey("trackList") || entity.containsKey("artists") ||
                        entity.containsKey("title") || entity.containsKey("name"))
                ) return entity
                node.values.forEach { findEntity(it, depth + 1)?.let { e -> return e } }
            }
            is kotlinx.serialization.json.JsonArray ->
                node.forEach { findEntity(it, depth + 1)?.let { e -> return e } }
            else -> Unit
        }
        return null
    }

    /** Самая большая обложка из coverArt.sources, иначе первая из visualIdentity.image. */
    private fun coverOf(entity: kotlinx.serialization.json.JsonObject): String? {
        val sources = JsonUtil.array(JsonUtil.obj(entity, "coverArt"), "sources").orEmpty()
            .filterIsInstance<kotlinx.serialization.json.JsonObject>()
        // Ranks sources by width × height, counting a missing dimension as 0. On a tie, the first
        // source wins.
        val best = sources.maxByOrNull { source ->
            (JsonUtil.int(source, "width") ?: 0) * (JsonUtil.int(source, "height") ?: 0)
        }
        // Only the largest source's url is tried. If it has none, the other sources are skipped
        // and `visualIdentity` is used.
        best?.let { JsonUtil.str(it, "url") }?.let { return it }
        val images = JsonUtil.array(JsonUtil.obj(entity, "visualIdentity"), "image").orEmpty()
            .filterIsInstance<kotlinx.serialization.json.JsonObject>()
        return images.firstNotNullOfOrNull { JsonUtil.str(it, "url") }
    }
}
