/** Stands in for Spotify: embed pages (open.spotify.com), the web player bundle naming the canvas query hash, the Web API, Pathfinder and canvaz-cache. */
package stubs

import java.io.ByteArrayOutputStream

object Spotify {
    val canvasHash = Data.hex("canvas-query-v1", 64)
    private val bundle = "/cdn/build/web-player/web-player.${Data.hex("bundle", 8)}.js"

    /** A Spotify-like base62 id, stable for each catalogue object. */
    fun id(seed: String) = Data.hex(seed, 44).chunked(2).joinToString("") { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"[it.toInt(16) % 62].toString() }
    private fun uri(t: Track) = "spotify:track:${id("t${t.id}")}"
    private fun images(key: String) = listOf(640, 300).map { obj("url" to Data.cover("i.scdn.co", key, it), "width" to it, "height" to it) }
    private fun playlist(id: String?) = Data.c.playlists.firstOrNull { id("p${it.id}") == id }

    fun open(req: Req): Res? {
        if (req.path == "/") return html("<script src=\"https://open.spotifycdn.com$bundle\"></script>")
        val s = req.segments.takeIf { it.size == 3 && it[0] == "embed" } ?: return null
        val entity = when (s[1]) {
            "track" -> Data.c.tracks.firstOrNull { id("t${it.id}") == s[2] }?.let { t ->
                obj("uri" to uri(t), "name" to t.title, "duration" to t.dur * 1000L, "artists" to Data.artistsOf(t).map { obj("name" to it.name) },
                    "coverArt" to obj("sources" to images("al${t.album}")))
            }
            "album" -> Data.c.albums.firstOrNull { id("al${it.id}") == s[2] }?.let { a ->
                obj("title" to a.title, "visualIdentity" to obj("image" to images("al${a.id}")), "trackList" to rows(Data.albumTracks(a)))
            }
            "playlist" -> playlist(s[2])?.let { p -> obj("title" to p.title, "coverArt" to obj("sources" to images("pl${p.id}")), "trackList" to rows(Data.tracksOf(p.tracks))) }
            else -> null
        } ?: return html("Page not found", 404)
        val next = obj("props" to obj("pageProps" to obj("state" to obj("data" to obj("entity" to entity)))))
        return html("<script id=\"__NEXT_DATA__\" type=\"application/json\">$next</script>")
    }

    private fun rows(tracks: List<Track>) = tracks.map { obj("uri" to uri(it), "title" to it.title, "subtitle" to Data.artistLine(it), "duration" to it.dur * 1000L) }

    fun bundle(req: Req): Res? = if (req.path == bundle) text("var q=[\"canvas\",\"query\",\"$canvasHash\"];", "application/javascript") else null

    private fun authorized(req: Req) = Data.c.spotify.any { it.token == req.bearer }
    private fun error(status: Int, message: String) = json(obj("error" to obj("status" to status, "message" to message)), status)

    fun api(req: Req): Res? {
        if (!authorized(req)) return error(401, "Invalid access token")
        val s = req.segments
        // The limit is clamped to 1..100 on every route here, whereas the Spotify Web API caps the
        // user playlists and search limits at 50.
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val offset = req.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        fun page(items: List<Any>, base: String) = obj("items" to items.drop(offset).take(limit), "total" to items.size,
            "next" to if (offset + limit < items.size) "https://api.spotify.com$base${if ('?' in base) '&' else '?'}offset=${offset + limit}&limit=$limit" else null)
        return when {
            s.size == 4 && s[1] == "users" && s[3] == "playlists" -> Data.c.spotify.firstOrNull { it.user == s[2] }?.let { u ->
                json(page(u.playlists.map { p -> obj("id" to id("p$p"), "name" to Data.c.playlists.first { it.id == p }.title) }, req.path))
            } ?: error(404, "Not found.")
            s.size == 4 && s[1] == "playlists" && s[3] == "tracks" -> playlist(s[2])?.let { p ->
                json(page(Data.tracksOf(p.tracks).map { obj("track" to track(it)) }, req.path))
            } ?: error(404, "Not found.")
            // The type parameter is never read, and tracks always come back; the Web API requires
            // type and returns only the object kinds it names.
            s == listOf("v1", "search") -> {
                val q = req.q("q")
                val hits = Data.c.tracks.filter { matchesAll(q, it.title, Data.artistLine(it), Data.albumOf(it).title) }.sortedByDescending { it.plays }
                json(obj("tracks" to page(hits.map(::track), "/v1/search?type=track&q=${java.net.URLEncoder.encode(q.orEmpty(), "UTF-8")}")))
            }
            else -> null
        }
    }

    private fun track(t: Track) = obj(
        "id" to id("t${t.id}"), "uri" to uri(t), "name" to t.title, "duration_ms" to t.dur * 1000L,
        "artists" to Data.artistsOf(t).map { obj("name" to it.name) }, "album" to obj("name" to Data.albumOf(t).title, "images" to images("al${t.album}")),
    )

    private fun canvas(uri: String?) = Data.c.tracks.firstOrNull { uri(it) == uri }?.takeIf { it.canvas }
        ?.let { "https://canvaz.scdn.co/upload/artist/${id("a${it.artist}")}/video/${Data.hex("cv${it.id}")}.cnvs.mp4" }

    /** Pathfinder: only the persisted canvas query with the current hash is known. */
    fun pathfinder(req: Req): Res? {
        if (req.path != "/pathfinder/v2/query") return null
        if (!authorized(req)) return error(401, "Invalid access token")
        val body = req.json
        if (body.at("extensions", "persistedQuery", "sha256Hash") != canvasHash) return json(obj("errors" to listOf(obj("message" to "PersistedQueryNotFound"))))
        val uri = body.at("variables", "trackUri")
        return json(obj("data" to obj("trackUnion" to obj("uri" to uri, "canvas" to canvas(uri)?.let { obj("url" to it) }))))
    }

    /** canvaz-cache: protobuf `entities{entity_uri}` in, `canvases{id, url, entity_uri}` out, none for a track without canvas. */
    fun canvazCache(req: Req): Res? {
        if (req.path != "/canvaz-cache/v0/canvases") return null
        if (!authorized(req)) return error(401, "Invalid access token")
        val out = ByteArrayOutputStream()
        fields(req.body).filter { it.first == 1 }.forEach { (_, entity) ->
            val uri = fields(entity).firstOrNull { it.first == 1 }?.second ?: return@forEach
            val url = canvas(String(uri)) ?: return@forEach
            out.write(field(1, field(1, Data.hex(url, 16).toByteArray()) + field(2, url.toByteArray()) + field(5, uri)))
        }
        return bytes(out.toByteArray(), "application/protobuf")
    }

    private fun field(n: Int, v: ByteArray) = varint(n shl 3 or 2) + varint(v.size) + v
    private fun varint(value: Int) = ByteArrayOutputStream().apply {
        var x = value
        while (x > 0x7F) { write(x and 0x7F or 0x80); x = x ushr 7 }
        write(x)
    }.toByteArray()

    /** Length-delimited fields of a message as (number, bytes). */
    private fun fields(b: ByteArray): List<Pair<Int, ByteArray>> {
        val out = mutableListOf<Pair<Int, ByteArray>>()
        var pos = 0
        fun v(): Int { var r = 0; var sh = 0; while (pos < b.size) { val x = b[pos++].toInt(); r = r or ((x and 0x7F) shl sh); if (x and 0x80 == 0) break; sh += 7 }; return r }
        while (pos < b.size) {
            val key = v()
            val len = v()
            // Parsing stops at the first field whose wire type is not 2 (length-delimited) or
            // whose length runs past the end, whereas a protobuf decoder skips varint and
            // fixed-width fields and reads on.
            if (key and 7 != 2 || pos + len > b.size) break
            out += (key ushr 3) to b.copyOfRange(pos, pos + len)
            pos += len
        }
        return out
    }
}
