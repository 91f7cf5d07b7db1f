package com.music.bitchord.data.innertube

import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads YouTube Music's InnerTube responses (`search`, `next`, `browse`) into [Song]s and
 * [BrowseItem]s. Rows are found by renderer name wherever they sit, so the same code reads first
 * pages and continuations.
 */
object InnertubeParser {

    /** The rows of one search response, in response order. */
    data class SearchPage(val rows: List<SearchResult>)

    /** The track list of a playlist or album page. */
    data class PlaylistShelf(val songs: List<Song>)

    // A shown length: "3:04" or "1:02:04".
    private val DURATION = Regex("^\\d+(:\\d{2}){1,2}$")

    // Video types that are videos rather than audio tracks.
    private val VIDEO_TYPES = setOf("MUSIC_VIDEO_TYPE_OMV", "MUSIC_VIDEO_TYPE_UGC")

    /**
     * The rows of a search response: the top-result card first, then the shelf rows. Each video id
     * and browse id is kept once; video rows are dropped unless [keepVideos].
     */
    fun parseSearchPage(root: JsonObject, keepVideos: Boolean = false): SearchPage {
        val rows = collect(root, "musicCardShelfRenderer").mapNotNull(::cardResult) +
            collect(root, "musicResponsiveListItemRenderer").mapNotNull(::rowResult)
        return SearchPage(
            rows.filter { keepVideos || it !is SearchResult.Track || !it.song.isVideo }
                .distinctBy {
                    when (it) {
                        is SearchResult.Track -> "v:" + it.song.videoId
                        is SearchResult.Browse -> "b:" + it.item.browseId
                    }
                }
        )
    }

    /** The rows of a search response, without videos; see [parseSearchPage]. */
    fun parseSearch(root: JsonObject): List<SearchResult> = parseSearchPage(root).rows

    /** The playable rows of a search response, without videos. */
    fun parseSearchSongs(root: JsonObject): List<Song> =
        parseSearch(root).filterIsInstance<SearchResult.Track>().map { it.song }

    /**
     * The queue of a `next` response (or its continuation). With [deep], queue items are taken from
     * anywhere in the response when the queue panel is not where it usually is.
     */
    fun parseWatchQueue(root: JsonObject, deep: Boolean = false): List<Song> {
        val panel = root.at(
            "contents", "singleColumnMusicWatchNextResultsRenderer", "tabbedRenderer",
            "watchNextTabbedResultsRenderer", "tabs", 0, "tabRenderer", "content", "musicQueueRenderer",
            "content", "playlistPanelRenderer"
        ) ?: root.at("continuationContents", "playlistPanelContinuation")
        val source = panel ?: if (deep) root else return emptyList()
        return collect(source, "playlistPanelVideoRenderer").mapNotNull(::panelSong)
    }

    /** The track list of a playlist or album `browse` response, or null when it has none. */
    fun parsePlaylistShelf(root: JsonObject): PlaylistShelf? {
        val shelf = first(root, "musicPlaylistShelfRenderer") ?: first(root, "musicPlaylistShelfContinuation")
            ?: return null
        return PlaylistShelf(collect(shelf, "musicResponsiveListItemRenderer").mapNotNull(::rowSong))
    }

    /** Every playable row anywhere in [root], each playlist entry once. */
    fun collectSongsDeep(root: JsonObject): List<Song> =
        (collect(root, "musicResponsiveListItemRenderer").mapNotNull(::rowSong) +
            collect(root, "playlistPanelVideoRenderer").mapNotNull(::panelSong))
            .distinctBy { it.setVideoId ?: it.videoId }

    private fun rowResult(row: JsonObject): SearchResult? =
        rowSong(row)?.let { SearchResult.Track(it) } ?: browseItem(
            row["navigationEndpoint"],
            runsText(flexColumn(row, 0)),
            flexColumns(row).drop(1).joinToString(" • ") { runsText(it) }.takeIf { it.isNotBlank() },
            thumbnail(row)
        )?.let { SearchResult.Browse(it) }

    // The top-result card: its title run names the video or the page.
    private fun cardResult(card: JsonObject): SearchResult? {
        val titleRun = runs(card["title"]).firstOrNull() ?: return null
        val endpoint = titleRun["navigationEndpoint"]
        val subtitle = runs(card["subtitle"])
        val videoId = endpoint.at("watchEndpoint", "videoId").text()
        if (videoId != null) {
            return SearchResult.Track(
                song(videoId, titleRun["text"].text().orEmpty(), subtitle, null, thumbnail(card), endpoint, null)
            )
        }
        return browseItem(endpoint, titleRun["text"].text().orEmpty(), runsText(card["subtitle"]), thumbnail(card))
            ?.let { SearchResult.Browse(it) }
    }

    private fun browseItem(endpoint: JsonElement?, title: String, subtitle: String?, thumb: String?): BrowseItem? {
        val browse = endpoint.at("browseEndpoint") ?: return null
        val browseId = browse.at("browseId").text() ?: return null
        val type = when (first(browse, "pageType").text()) {
            "MUSIC_PAGE_TYPE_ARTIST" -> BrowseType.ARTIST
            "MUSIC_PAGE_TYPE_ALBUM" -> BrowseType.ALBUM
            "MUSIC_PAGE_TYPE_PLAYLIST" -> BrowseType.PLAYLIST
            else -> return null
        }
        return BrowseItem(browseId, title, subtitle, thumb, type)
    }

    // A list row (`musicResponsiveListItemRenderer`); null when it plays nothing.
    private fun rowSong(row: JsonObject): Song? {
        val titleRun = runs(flexColumn(row, 0)).firstOrNull()
        val videoId = row.at("playlistItemData", "videoId").text()
            ?: titleRun.at("navigationEndpoint", "watchEndpoint", "videoId").text()
            ?: first(row["overlay"], "videoId").text()
            ?: return null
        // The columns after the title are read as one byline, each column a group of its own.
        val byline = flexColumns(row).drop(1).flatMapIndexed { i, column ->
            (if (i > 0) listOf(SEPARATOR) else emptyList()) + runs(column)
        }
        val fixed = runsText(row.at("fixedColumns", 0, "musicResponsiveListItemFixedColumnRenderer", "text"))
        return song(
            videoId, runsText(flexColumn(row, 0)), byline, fixed.takeIf { DURATION.matches(it) },
            thumbnail(row), row, row.at("playlistItemData", "playlistSetVideoId").text()
        )
    }

    // A queue item (`playlistPanelVideoRenderer`); null when it has no video id.
    private fun panelSong(item: JsonObject): Song? {
        val videoId = item["videoId"].text() ?: item.at("navigationEndpoint", "watchEndpoint", "videoId").text()
            ?: return null
        return song(
            videoId, runsText(item["title"]), runs(item["longBylineText"]).ifEmpty { runs(item["shortBylineText"]) },
            runsText(item["lengthText"]).takeIf { it.isNotEmpty() }, thumbnail(item), item,
            item["playlistSetVideoId"].text()
        )
    }

    /**
     * Builds a song from its byline runs ("Song • Artist • Album • 3:04"): artist runs are the
     * group with an artist link (else the first group after a leading type label), the album is the
     * run linking to an album, the length the group shaped like one unless [duration] is given.
     */
    private fun song(
        videoId: String, title: String, byline: List<JsonObject>, duration: String?, thumb: String?,
        scope: JsonElement?, setVideoId: String?,
    ): Song {
        val groups = groups(byline)
        fun pageType(run: JsonObject) = first(run["navigationEndpoint"], "pageType").text()
        val artistGroup = groups.firstOrNull { g ->
            g.any { pageType(it) == "MUSIC_PAGE_TYPE_ARTIST" || pageType(it) == "MUSIC_PAGE_TYPE_USER_CHANNEL" }
        } ?: groups.getOrNull(if (groups.size >= 4) 1 else 0)?.takeUnless { g -> DURATION.matches(text(g)) }
        val album = byline.firstOrNull { pageType(it) == "MUSIC_PAGE_TYPE_ALBUM" }?.get("text").text()
        return Song(
            videoId = videoId,
            title = title,
            artist = artistGroup?.let(::text).orEmpty(),
            albumName = album,
            durationText = duration ?: groups.map(::text).lastOrNull { DURATION.matches(it) },
            thumbnailUrl = thumb,
            isVideo = first(scope, "musicVideoType").text() in VIDEO_TYPES,
            setVideoId = setVideoId,
        )
    }

    // A separator run, as YouTube puts between byline groups.
    private val SEPARATOR = JsonObject(mapOf("text" to JsonPrimitive(" • ")))

    // Byline runs split at the " • " separators; empty groups are dropped.
    private fun groups(runs: List<JsonObject>): List<List<JsonObject>> {
        val out = mutableListOf(mutableListOf<JsonObject>())
        for (run in runs) {
            if (run["text"].text()?.trim() == "•") out.add(mutableListOf()) else out.last().add(run)
        }
        return out.filter { text(it).isNotBlank() }
    }

    private fun text(runs: List<JsonObject>) = runs.joinToString("") { it["text"].text().orEmpty() }.trim()

    private fun flexColumns(row: JsonObject): List<JsonElement?> =
        (row["flexColumns"] as? JsonArray).orEmpty().map { it.at("musicResponsiveListItemFlexColumnRenderer", "text") }

    private fun flexColumn(row: JsonObject, index: Int) = flexColumns(row).getOrNull(index)

    private fun runs(element: JsonElement?): List<JsonObject> =
        (element.at("runs") as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    private fun runsText(element: JsonElement?) = text(runs(element))

    // The largest thumbnail of an item (YouTube lists them smallest first).
    private fun thumbnail(item: JsonObject): String? =
        ((item["thumbnail"] ?: item["thumbnailRenderer"])?.let { first(it, "thumbnails") } as? JsonArray)
            ?.lastOrNull()?.at("url").text()

    private fun JsonElement?.at(vararg path: Any): JsonElement? = path.fold(this) { node, key ->
        when (key) {
            is Int -> (node as? JsonArray)?.getOrNull(key)
            else -> (node as? JsonObject)?.get(key as String)
        }
    }

    private fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** The first value under [key] anywhere in [element], depth first. */
    private fun first(element: JsonElement?, key: String): JsonElement? = when (element) {
        is JsonObject -> element[key] ?: element.values.firstNotNullOfOrNull { first(it, key) }
        is JsonArray -> element.firstNotNullOfOrNull { first(it, key) }
        else -> null
    }

    /** Every object under [key] in [element], in document order; found objects are not searched further. */
    private fun collect(element: JsonElement?, key: String, out: MutableList<JsonObject> = mutableListOf()): List<JsonObject> {
        when (element) {
            is JsonObject -> element.forEach { (k, v) -> if (k == key && v is JsonObject) out.add(v) else collect(v, key, out) }
            is JsonArray -> element.forEach { collect(it, key, out) }
            else -> Unit
        }
        return out
    }
}
