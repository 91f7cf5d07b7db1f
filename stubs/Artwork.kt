/** Stands in for the artwork service (artwork.example) and the community canvas manifest (canvas-manifest.example); [Media] serves the images and clips they name. */
package stubs

object Artwork {
    /** `?s=title&a=artist[&al=album][&d=seconds]` → the cover of the matching track, or 404. */
    fun artwork(req: Req): Res? {
        if (req.path != "/") return null
        val t = Data.c.tracks.firstOrNull { t ->
            norm(t.title) == norm(req.q("s")) && matchesAll(req.q("a"), Data.artistLine(t)) &&
                req.q("al").let { it == null || norm(it) == norm(Data.albumOf(t).title) } && req.q("d")?.toIntOrNull().let { it == null || kotlin.math.abs(it - t.dur) <= 3 }
        } ?: return notFound()
        return json(obj("static" to Data.cover("artwork.example", "al${t.album}", 1200)))
    }

    fun canvasManifest(req: Req): Res? = if (req.path != "/canvas.json") null else json(obj("items" to Data.c.tracks.filter { it.canvas }.map {
        obj("song" to it.title, "artist" to Data.artistLine(it), "album" to Data.albumOf(it).title, "url" to "https://canvas-manifest.example/clips/${Data.hex("cm${it.id}", 16)}.mp4")
    }))
}
