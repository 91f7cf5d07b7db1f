/** Stands in for MusicBrainz release search (musicbrainz.org/ws/2) and the Cover Art Archive (coverartarchive.org). */
package stubs

import java.util.UUID

object MusicBrainz {
    private fun mbid(a: Album) = UUID.nameUUIDFromBytes("release-${a.id}".toByteArray()).toString()

    /** `query=release:"T" AND artist:"A"`: a release matches by its title, or by holding a track of that title. */
    fun ws(req: Req): Res? {
        if (req.path != "/ws/2/release") return null
        val query = req.q("query").orEmpty()
        val release = Regex("release:\"([^\"]*)\"").find(query)?.groupValues?.get(1) ?: query
        val artist = Regex("artist:\"([^\"]*)\"").find(query)?.groupValues?.get(1)
        val hits = Data.c.albums.filter { artist == null || matchesAll(artist, Data.artist(it.artist).name) }.mapNotNull { a ->
            when {
                norm(a.title) == norm(release) -> a to 100
                Data.albumTracks(a).any { norm(it.title) == norm(release) } -> a to 90
                else -> null
            }
        }.sortedByDescending { it.second }
        // The answer is always JSON here, while MusicBrainz sends XML unless fmt=json is given.
        return json(obj("count" to hits.size, "releases" to hits.take(req.q("limit")?.toIntOrNull() ?: 25).map { (a, score) ->
            obj("id" to mbid(a), "score" to score, "title" to a.title, "artist-credit" to listOf(obj("name" to Data.artist(a.artist).name)))
        }))
    }

    fun coverArt(req: Req): Res? {
        val m = Regex("^/release/([0-9a-f-]{36})/front(?:-(\\d+))?$").find(req.path) ?: return null
        val album = Data.c.albums.firstOrNull { mbid(it) == m.groupValues[1] } ?: return null
        // The image is served directly here, while the Cover Art Archive redirects to the file.
        return Media.image(req, "al${album.id}", sized = m.groupValues[2].toIntOrNull() ?: 1200)
    }
}
