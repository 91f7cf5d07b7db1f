/** Stands in for Deezer's public API (api.deezer.com): search, artists and related artists, tracks, albums, playlists, the chart. */
package stubs

import kotlinx.serialization.json.JsonObject

object Deezer {
    fun api(req: Req): Res? {
        val s = req.segments
        val limit = req.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 25
        val index = req.q("index")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val q = req.q("q")
        fun page(items: List<JsonObject>): Res {
            val base = "https://api.deezer.com${req.path}?" + (if (q != null) "q=${java.net.URLEncoder.encode(q, "UTF-8")}&" else "")
            return json(obj("data" to items.drop(index).take(limit), "total" to items.size, "next" to if (index + limit < items.size) "${base}limit=$limit&index=${index + limit}" else null))
        }
        val id = s.getOrNull(1)?.toLongOrNull()
        return when {
            s == listOf("search") -> page(Data.search(q).map(::track))
            s == listOf("search", "artist") -> page(Data.c.artists.filter { matchesAll(q, it.name) }.sortedByDescending { it.fans }.map(::artist))
            s == listOf("search", "album") -> page(Data.c.albums.filter { matchesAll(q, it.title, Data.artist(it.artist).name) }.map(::album))
            s == listOf("search", "playlist") -> page(Data.c.playlists.filter { matchesAll(q, it.title, it.owner) }.map(::playlist))
            s == listOf("chart", "0", "tracks") -> page(Data.c.tracks.sortedByDescending { it.plays }.map(::track))
            id == null -> null
            s.size == 2 && s[0] == "track" -> Data.track(id)?.let { json(track(it)) } ?: miss()
            s[0] == "album" -> Data.c.albums.firstOrNull { it.id == id }?.let { a ->
                val tracks = Data.albumTracks(a).map(::track)
                if (s.getOrNull(2) == "tracks") page(tracks) else json(album(a) + obj("tracks" to obj("data" to tracks)))
            } ?: miss()
            s[0] == "playlist" -> Data.c.playlists.firstOrNull { it.id == id }?.let { p ->
                val tracks = Data.tracksOf(p.tracks).map(::track)
                if (s.getOrNull(2) == "tracks") page(tracks) else json(playlist(p) + obj("tracks" to obj("data" to tracks)))
            } ?: miss()
            s[0] == "artist" -> Data.c.artists.firstOrNull { it.id == id }?.let { a ->
                when (s.getOrNull(2)) {
                    null -> json(artist(a))
                    "related" -> page(a.related.map { artist(Data.artist(it)) })
                    "top" -> page(Data.c.tracks.filter { it.artist == a.id }.sortedByDescending { it.plays }.map(::track))
                    else -> null
                }
            } ?: miss()
            else -> null
        }
    }

    /** Deezer answers a miss with status 200 and an error object. */
    private fun miss() = json(obj("error" to obj("type" to "DataException", "message" to "no data", "code" to 800)))

    /** Picture sizes; an artist without a photo gets the placeholder with an empty hash. */
    private fun pictures(prefix: String, kind: String, hash: String) = js(listOf("medium" to 250, "big" to 500, "xl" to 1000)
        .associate { (n, px) -> "${prefix}_$n" to "https://cdn-images.dzcdn.net/images/$kind/$hash/${px}x$px-000000-80-0-0.jpg" }) as JsonObject

    private fun artist(a: Artist) = obj("id" to a.id, "name" to a.name, "nb_fan" to a.fans) + pictures("picture", "artist", if (a.photo) Data.hex("ar${a.id}") else "")

    /**
     * Every album's release date is March 1 of its year here, while Deezer gives each album's
     * actual release date.
     */
    private fun album(a: Album) = obj(
        "id" to a.id, "title" to a.title, "release_date" to "${a.year}-03-01", "nb_tracks" to Data.albumTracks(a).size,
        "genres" to obj("data" to listOf(obj("name" to a.genre))), "artist" to obj("id" to a.artist, "name" to Data.artist(a.artist).name),
    ) + pictures("cover", "cover", Data.hex("al${a.id}"))

    private fun playlist(p: Playlist) = obj("id" to p.id, "title" to p.title, "nb_tracks" to p.tracks.size, "user" to obj("name" to p.owner)) +
        pictures("picture", "playlist", Data.hex("pl${p.id}"))

    /** Rarely played tracks count as region-blocked. The preview is an MP3 on a host named "preview", as the client recognises previews. */
    private fun track(t: Track) = obj(
        "id" to t.id, "readable" to (t.plays >= 10_000), "title" to t.title, "duration" to t.dur,
        "preview" to "https://cdnt-preview.dzcdn.net/api/1/1/${Data.hex("pv${t.id}", 4)}/0/${Data.hex("pv${t.id}")}.mp3",
        "artist" to obj("id" to t.artist, "name" to Data.artist(t.artist).name),
        "album" to obj("id" to t.album, "title" to Data.albumOf(t).title) + pictures("cover", "cover", Data.hex("al${t.album}")),
    )
}
