/** Stands in for YouTube: InnerTube search, browse and next (music.youtube.com), the player (www.youtube.com; the TV client needs a bearer from [GoogleAuth]) and the googlevideo streams. */
package stubs

import java.util.Base64
import kotlinx.serialization.json.JsonObject

object YouTube {
    /** Search filters the client sends in `params`. */
    private val filters = mapOf("EgWKAQIIAWoMEA4QChADEAQQCRAF" to "songs", "EgWKAQIQAWoMEA4QChADEAQQCRAF" to "videos",
        "EgWKAQIYAWoMEA4QChADEAQQCRAF" to "albums", "EgeKAQQoADgBagwQDhAKEAMQBBAJEAU%3D" to "playlists")
    /** Playlist rows per browse page, small so that continuations are used. */
    private const val PAGE = 5

    private val dot = obj("text" to " • ")
    private fun run(text: String, nav: JsonObject? = null) = obj("text" to text, "navigationEndpoint" to nav)
    private fun runs(r: List<JsonObject>) = obj("runs" to r)
    private fun browseTo(id: String, type: String) = obj("browseEndpoint" to obj("browseId" to id,
        "browseEndpointContextSupportedConfigs" to obj("browseEndpointContextMusicConfig" to obj("pageType" to "MUSIC_PAGE_TYPE_$type"))))
    private fun watch(id: String, video: Boolean) = obj("watchEndpoint" to obj("videoId" to id, "watchEndpointMusicSupportedConfigs" to
        obj("watchEndpointMusicConfig" to obj("musicVideoType" to if (video) "MUSIC_VIDEO_TYPE_OMV" else "MUSIC_VIDEO_TYPE_ATV"))))
    private fun thumbs(key: String) = obj("thumbnails" to listOf(obj("url" to "https://lh3.googleusercontent.com/${Data.hex(key, 24)}=w544-h544-l90-rj")))
    private fun joined(parts: List<List<JsonObject>>) = parts.filter { it.isNotEmpty() }.flatMapIndexed { i, p -> if (i == 0) p else listOf(dot) + p }
    /**
     * Minutes are never split into hours, so 3725 seconds gives "62:05", where YouTube shows
     * "1:02:05".
     */
    private fun mmss(s: Int) = "%d:%02d".format(s / 60, s % 60)
    private fun albumId(id: Long) = "MPREb_" + Data.hex("al$id", 11)
    private fun playlistId(p: Playlist) = "PL" + Data.hex("pl${p.id}", 32)
    private fun artists(t: Track) = Data.artistsOf(t).flatMapIndexed { i, a ->
        listOfNotNull(if (i > 0) obj("text" to " & ") else null, run(a.name, browseTo("UC" + Data.hex("ch${a.id}", 22), "ARTIST")))
    }
    private fun albumRun(t: Track) = run(Data.albumOf(t).title, browseTo(albumId(t.album), "ALBUM"))
    private fun listItem(thumb: String, columns: List<List<JsonObject>>, vararg extra: Pair<String, Any?>) = obj("musicResponsiveListItemRenderer" to obj(
        "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to thumbs(thumb))), *extra,
        "flexColumns" to columns.map { obj("musicResponsiveListItemFlexColumnRenderer" to obj("text" to runs(it))) }))

    /** A song row (ATV) or, for [video], the music video row (OMV) of the same track. */
    private fun row(t: Track, video: Boolean = false) = Data.videoId(t, video).let { id ->
        listItem("al${t.album}", listOf(listOf(run(t.title, watch(id, video))),
            joined(listOf(listOf(run(if (video) "Video" else "Song")), artists(t), listOf(if (video) run("${t.plays} views") else albumRun(t)), listOf(run(mmss(t.dur)))))),
            "playlistItemData" to obj("videoId" to id))
    }
    private fun collection(title: String, subtitle: List<String>, id: String, type: String) =
        listItem(id, listOf(listOf(run(title)), joined(subtitle.map { listOf(run(it)) })), "navigationEndpoint" to browseTo(id, type))
    private fun shelf(rows: List<JsonObject>) = obj("musicShelfRenderer" to obj("contents" to rows))
    private fun header(title: String) = obj("musicResponsiveHeaderRenderer" to obj("title" to runs(listOf(run(title)))))

    fun music(req: Req): Res? {
        val body = req.json ?: return null
        return when (req.path) {
            "/youtubei/v1/search" -> search(body)
            "/youtubei/v1/browse" -> browse(body)
            "/youtubei/v1/next" -> next(body)
            else -> null
        }
    }

    /** Songs, videos, albums or playlists by filter; without one the top result card with song and video shelves. */
    private fun search(body: JsonObject): Res {
        val q = body.at("query")
        val hits = Data.search(q)
        val shelves = when (filters[body.at("params")]) {
            "songs" -> listOf(shelf(hits.map { row(it) }))
            "videos" -> listOf(shelf(hits.filter { it.video }.map { row(it, true) }))
            "albums" -> listOf(shelf(Data.c.albums.filter { matchesAll(q, it.title, Data.artist(it.artist).name) }
                .map { collection(it.title, listOf("Album", Data.artist(it.artist).name, "${it.year}"), albumId(it.id), "ALBUM") }))
            "playlists" -> listOf(shelf(Data.c.playlists.filter { p -> matchesAll(q, p.title, p.owner, Data.tracksOf(p.tracks).joinToString(" ") { Data.albumOf(it).genre }) }
                .map { collection(it.title, listOf("Playlist", it.owner, "${it.tracks.size} songs"), "VL" + playlistId(it), "PLAYLIST") }))
            else -> listOfNotNull(hits.firstOrNull()?.let { t ->
                obj("musicCardShelfRenderer" to obj("title" to runs(listOf(run(t.title, watch(Data.videoId(t), false)))),
                    "subtitle" to runs(joined(listOf(listOf(run("Song")), artists(t)))), "thumbnail" to obj("musicThumbnailRenderer" to obj("thumbnail" to thumbs("al${t.album}")))))
            }, shelf(hits.drop(1).map { row(it) }), shelf(hits.filter { it.video }.map { row(it, true) }))
        }
        return json(obj("contents" to obj("tabbedSearchResultsRenderer" to obj("tabs" to listOf(obj("tabRenderer" to obj("content" to obj("sectionListRenderer" to obj("contents" to shelves)))))))))
    }

    /** An album in one page; a playlist [PAGE] rows at a time, further pages by continuation token. */
    private fun browse(body: JsonObject): Res {
        body.at("continuation")?.let { token ->
            val (id, from) = String(Base64.getUrlDecoder().decode(token)).split(':')
            val p = Data.c.playlists.firstOrNull { playlistId(it) == id } ?: return notFound()
            return json(obj("onResponseReceivedActions" to listOf(obj("appendContinuationItemsAction" to obj("continuationItems" to page(p, from.toInt()))))))
        }
        val id = body.at("browseId")
        Data.c.albums.firstOrNull { albumId(it.id) == id }?.let { a ->
            return json(obj("header" to header(a.title), "contents" to obj("singleColumnBrowseResultsRenderer" to obj("contents" to listOf(shelf(Data.albumTracks(a).map { row(it) }))))))
        }
        val p = Data.c.playlists.firstOrNull { "VL" + playlistId(it) == id } ?: return json(obj("error" to obj("code" to 404, "status" to "NOT_FOUND")), 404)
        return json(obj("header" to header(p.title), "contents" to obj("twoColumnBrowseResultsRenderer" to obj("secondaryContents" to
            obj("sectionListRenderer" to obj("contents" to listOf(obj("musicPlaylistShelfRenderer" to obj("contents" to page(p, 0))))))))))
    }

    private fun page(p: Playlist, from: Int): List<JsonObject> {
        val token = Base64.getUrlEncoder().encodeToString("${playlistId(p)}:${from + PAGE}".toByteArray())
        return Data.tracksOf(p.tracks).drop(from).take(PAGE).map { row(it) } + listOfNotNull(if (from + PAGE >= p.tracks.size) null
            else obj("continuationItemRenderer" to obj("continuationEndpoint" to obj("continuationCommand" to obj("token" to token)))))
    }

    /** The watch queue of a radio (`videoId` and/or `playlistId=RDAMVM<id>`): the track, then its related ones. */
    private fun next(body: JsonObject): Res {
        val videoId = body.at("videoId") ?: body.at("playlistId")?.removePrefix("RDAMVM")
        val seed = Data.byVideoId(videoId) ?: return notFound()
        val panel = (listOf(seed) + Data.related(seed).take(30)).map { t ->
            val id = if (t == seed) videoId!! else Data.videoId(t)
            obj("playlistPanelVideoRenderer" to obj("videoId" to id, "title" to runs(listOf(run(t.title))), "thumbnail" to thumbs("al${t.album}"),
                "longBylineText" to runs(joined(listOf(artists(t), listOf(albumRun(t)), listOf(run("${Data.albumOf(t).year}"))))),
                "lengthText" to runs(listOf(run(mmss(t.dur)))), "navigationEndpoint" to watch(id, id != Data.videoId(t))))
        }
        val queue = obj("musicQueueRenderer" to obj("content" to obj("playlistPanelRenderer" to obj("title" to "Mix – ${seed.title}", "contents" to panel))))
        return json(obj("contents" to obj("singleColumnMusicWatchNextResultsRenderer" to obj("tabbedRenderer" to obj("watchNextTabbedResultsRenderer" to
            obj("tabs" to listOf(obj("tabRenderer" to obj("content" to queue)))))))))
    }

    /** Audio formats with plain URLs, and video formats for the guest video player. */
    fun player(req: Req): Res? {
        if (req.path != "/youtubei/v1/player") return null
        val body = req.json
        val client = body.at("context", "client", "clientName")
        if (client == "TVHTML5" && req.bearer !in GoogleAuth.accessTokens) return json(obj("error" to obj("code" to 401, "status" to "UNAUTHENTICATED")), 401)
        val id = body.at("videoId")
        val t = Data.byVideoId(id) ?: return json(obj("playabilityStatus" to obj("status" to "ERROR", "reason" to "Video unavailable")))
        // Each format carries a plain url with no signatureCipher, so no signature step is needed,
        // unlike many formats on YouTube, which arrive ciphered and must be deciphered before they
        // play.
        fun format(itag: Int, mime: String, bitrate: Int, height: Int? = null) = obj("itag" to itag, "mimeType" to mime, "bitrate" to bitrate, "height" to height,
            "approxDurationMs" to "${t.dur * 1000L}", "url" to "https://rr3---sn-stub.googlevideo.com/videoplayback?id=$id&c=$client&itag=$itag&mime=${mime.substringBefore(';')}")
        return json(obj(
            "playabilityStatus" to obj("status" to "OK"),
            "videoDetails" to obj("videoId" to id, "title" to t.title, "author" to Data.artistLine(t), "lengthSeconds" to "${t.dur}",
                "thumbnail" to obj("thumbnails" to listOf(obj("url" to "https://i.ytimg.com/vi/$id/maxresdefault.jpg")))),
            "streamingData" to obj("adaptiveFormats" to listOf(format(140, "audio/mp4; codecs=\"mp4a.40.2\"", 130_000), format(139, "audio/mp4; codecs=\"mp4a.40.5\"", 48_000),
                format(160, "video/mp4; codecs=\"avc1.4d400c\"", 110_000, 144), format(134, "video/mp4; codecs=\"avc1.4d401e\"", 600_000, 360))),
        ))
    }

    /** googlevideo: the stream of a known video by the `mime` the player named. */
    fun stream(req: Req): Res? = if (req.path != "/videoplayback" || Data.byVideoId(req.q("id")) == null) null
        else when (req.q("mime")) { "audio/mp4" -> Media.audio(req, "m4a"); "video/mp4" -> Media.audio(req, "mp4"); else -> null }
}
