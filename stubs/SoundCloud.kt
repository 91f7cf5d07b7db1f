/** Stands in for SoundCloud: the web page and script bundles holding the client_id, the v2 API, the transcodings and their media URLs. */
package stubs

object SoundCloud {
    /** The client_id the bundles carry for this run; the API refuses any other. */
    val clientId = Data.hex("sc-client-${System.nanoTime()}")

    fun site(req: Req): Res? = if (req.path != "/") null
        else html((0 until 6).joinToString("\n") { "<script crossorigin src=\"https://a-v2.sndcdn.com/assets/$it-${Data.hex("js$it", 8)}.js\"></script>" })

    /** Six bundles; only the fourth names the client_id, so a client walking back from the last must look through several. */
    fun script(req: Req): Res? {
        val n = (0 until 6).firstOrNull { req.path == "/assets/$it-${Data.hex("js$it", 8)}.js" } ?: return null
        return text("(self.webpackChunk=self.webpackChunk||[]).push([[$n],{$n:function(e){e.exports={api:\"https://api-v2.soundcloud.com\"${if (n == 3) ",client_id:\"$clientId\"" else ""}}}}]);", "application/javascript")
    }

    fun api(req: Req): Res? {
        if (req.q("client_id") != clientId) return json(obj("error" to "invalid client_id"), 401)
        val s = req.segments
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 20
        val offset = req.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val q = req.q("q")
        // Lists here carry no next_href, and only search/tracks honours offset, so paging stops
        // after one page; SoundCloud's v2 API links each further page through next_href.
        fun coll(items: List<Any>) = json(obj("collection" to items.take(limit)))
        val id = s.getOrNull(1)?.toLongOrNull()
        return when {
            s == listOf("search", "tracks") -> Data.search(q).let { hits ->
                json(obj("collection" to hits.drop(offset).take(limit).map(::track), "total_results" to hits.size))
            }
            s == listOf("search", "albums") -> coll(Data.c.albums.filter { matchesAll(q, it.title, Data.artist(it.artist).name) }.map(::album))
            s == listOf("search", "playlists_without_albums") -> coll(playlists().filter { matchesAll(q, it.title, it.owner) }.map(::playlist))
            s == listOf("search", "users") -> coll(Data.c.artists.filter { matchesAll(q, it.name) }.map(::user))
            s == listOf("charts") -> {
                val genre = req.q("genre")?.substringAfter("soundcloud:genres:")?.takeIf { it != "all-music" }
                val pool = Data.c.tracks.filter { genre == null || norm(Data.albumOf(it).genre) == norm(genre) }
                // "top" ranks by plays; "trending" favours newer releases.
                coll(pool.sortedByDescending { if (req.q("kind") == "top") it.plays else it.plays / (2027 - Data.albumOf(it).year) }.map { obj("track" to track(it)) })
            }
            s == listOf("tracks") -> json(req.q("ids").orEmpty().split(',').mapNotNull { Data.track(it.trim().toLongOrNull()) }.map(::track))
            s.size == 3 && s[0] == "users" && s[2] == "tracks" -> coll(Data.c.tracks.filter { it.artist == id }.sortedByDescending { it.plays }.map(::track))
            s.size == 2 && s[0] == "tracks" -> Data.track(id)?.let { json(track(it)) }
            s.size == 3 && s[0] == "tracks" && s[2] == "related" -> Data.track(id)?.let { t -> coll(Data.related(t).map(::track)) }
            s.size == 2 && s[0] == "playlists" -> {
                val (title, tracks) = Data.c.albums.firstOrNull { it.id == id }?.let { it.title to Data.albumTracks(it) }
                    ?: playlists().firstOrNull { it.id == id }?.let { it.title to Data.tracksOf(it.tracks) } ?: return null
                // The first tracks come whole, the rest as bare ids for the client to fill in.
                json(obj("id" to id, "title" to title, "tracks" to tracks.mapIndexed { i, t -> if (i < 3) track(t) else obj("id" to t.id) }))
            }
            s.size == 5 && s[0] == "media" -> {
                val t = Data.track(s[1].substringAfterLast(':').toLongOrNull())?.takeIf { s[2] == Data.hex("tc${it.id}", 8) } ?: return null
                if (req.q("track_authorization") != auth(t)) return json(obj("error" to "invalid track_authorization"), 401)
                json(obj("url" to if (s[4] == "hls") "https://cf-hls-media.sndcdn.com/playlist/${t.id}.m3u8" else "https://cf-media.sndcdn.com/${t.id}.${t.audio}?Policy=${Data.hex("p${t.id}", 16)}"))
            }
            else -> null
        }
    }

    private fun playlists() = Data.c.playlists.filter { it.owner != "Deezer Charts" }
    private fun auth(t: Track) = Data.hex("auth${t.id}", 40)
    private fun art(key: String) = "https://i1.sndcdn.com/artworks-$key-large.jpg"
    private fun user(a: Artist) = obj("id" to a.id, "username" to a.name, "full_name" to a.name, "avatar_url" to "https://i1.sndcdn.com/avatars-ar${a.id}-large.jpg")

    fun track(t: Track) = Data.albumOf(t).let { al ->
        obj(
            "id" to t.id, "title" to t.title, "duration" to t.dur * 1000L, "genre" to al.genre, "tag_list" to "${norm(al.genre)} ${al.year}",
            "description" to "«${al.title}» (${al.year})", "track_authorization" to auth(t), "artwork_url" to art("al${al.id}"),
            "publisher_metadata" to obj("artist" to Data.artistLine(t), "album_title" to al.title), "user" to user(Data.artist(t.artist)),
            "media" to obj("transcodings" to listOf("progressive", "hls").map { p ->
                obj("url" to "https://api-v2.soundcloud.com/media/soundcloud:tracks:${t.id}/${Data.hex("tc${t.id}", 8)}/stream/$p",
                    "preset" to "${t.audio}_0_0", "format" to obj("protocol" to p, "mime_type" to if (p == "hls") "audio/mpeg" else Media.types[t.audio]))
            }),
        )
    }

    private fun album(a: Album) = obj(
        "id" to a.id, "title" to a.title, "track_count" to Data.albumTracks(a).size, "artwork_url" to art("al${a.id}"),
        "user" to obj("username" to Data.artist(a.artist).name), "release_date" to "${a.year}-03-01T00:00:00Z",
    )

    private fun playlist(p: Playlist) = obj(
        "id" to p.id, "title" to p.title, "track_count" to p.tracks.size, "user" to obj("username" to p.owner), "created_at" to "2025-05-01T12:00:00Z",
        "tracks" to Data.tracksOf(p.tracks).take(1).map { obj("id" to it.id, "artwork_url" to art("al${it.album}")) },
    )
}
