/** Stands in for the lyrics services: LRCLIB (lookup, search, word timings), the Bini relay (lyrics-api.binimum.org) with its lrc.red TTML files, and JioSaavn's lyrics call. */
package stubs

import kotlinx.serialization.json.JsonPrimitive

object Lyrics {
    private fun onLrclib(t: Track) = t.lyricsAt == "lrclib" && (t.instrumental || t.lrc != null || t.text != null)
    private fun artistIs(t: Track, wanted: String?) = norm(wanted).let { w -> w == norm(Data.artistLine(t)) || Data.artistsOf(t).any { norm(it.name) == w } }

    /** `/api/get` wants the exact title and artist (album and duration ±2 s when given); `/api/search` matches words. */
    fun lrclib(req: Req): Res? = when (req.path) {
        "/api/get" -> Data.c.tracks.firstOrNull { t ->
            onLrclib(t) && norm(t.title) == norm(req.q("track_name")) && artistIs(t, req.q("artist_name")) &&
                req.q("album_name").let { it == null || norm(it) == norm(Data.albumOf(t).title) } &&
                req.q("duration")?.toIntOrNull().let { it == null || kotlin.math.abs(it - t.dur) <= 2 }
        }?.let { json(record(it)) } ?: json(obj("code" to 404, "name" to "TrackNotFound"), 404)
        "/api/search" -> json(Data.c.tracks.filter { t ->
            onLrclib(t) && (req.q("q")?.let { matchesAll(it, t.title, Data.artistLine(t)) }
                ?: (matchesAll(req.q("track_name"), t.title) && (req.q("artist_name") == null || matchesAll(req.q("artist_name"), Data.artistLine(t)))))
        }.map(::record))
        else -> null
    }

    private fun record(t: Track) = obj(
        "id" to t.id, "trackName" to t.title, "artistName" to Data.artistLine(t), "albumName" to Data.albumOf(t).title, "duration" to t.dur,
        "instrumental" to t.instrumental, "plainLyrics" to Data.plain(t), "syncedLyrics" to t.lrc, "hasWordSync" to t.words,
        "lyricsfile" to if (t.words) wordYaml(t) else null,
    )

    /** The YAML lyrics file: each line's words (spaces included) spread evenly over the line. */
    private fun wordYaml(t: Track): String {
        val lines = Data.synced(t)
        val out = StringBuilder("version: \"1.0\"\nlines:\n")
        lines.forEachIndexed { i, (start, text) ->
            if (text.isEmpty()) return@forEachIndexed
            val end = Data.lineEnd(lines, i)
            val words = text.split(' ').mapIndexed { k, w -> if (k == 0) w else " $w" }
            val step = (end - start) / words.size
            out.append("  - text: ${JsonPrimitive(text)}\n    start_ms: $start\n    end_ms: $end\n    words:\n")
            words.forEachIndexed { k, w -> out.append("      - {text: ${JsonPrimitive(w)}, start_ms: ${start + k * step}, end_ms: ${start + (k + 1) * step}}\n") }
        }
        return out.toString()
    }

    fun bini(req: Req): Res? = if (req.path != "/") null else json(obj("results" to Data.c.tracks
        .filter { it.lrc != null && matchesAll(req.q("track"), it.title) && matchesAll(req.q("artist"), Data.artistLine(it)) }
        .map { obj("track_name" to it.title, "artist_name" to Data.artistLine(it), "duration" to it.dur, "lyricsUrl" to "https://lrc.red/${Data.hex("lrc${it.id}", 16)}.ttml") }))

    fun ttml(req: Req): Res? {
        val t = Data.c.tracks.firstOrNull { it.lrc != null && req.path == "/${Data.hex("lrc${it.id}", 16)}.ttml" } ?: return null
        val lines = Data.synced(t)
        val ps = lines.mapIndexedNotNull { i, (start, text) ->
            if (text.isEmpty()) null else "<p begin=\"${start / 1000.0}s\" end=\"${Data.lineEnd(lines, i) / 1000.0}s\">$text</p>"
        }
        return text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n${ps.joinToString("\n")}\n</div></body></tt>\n", "application/ttml+xml")
    }

    /** JioSaavn: `lyrics_id` is the track id, lines joined by <br>. */
    fun jioSaavn(req: Req): Res? {
        if (req.path != "/api.php" || req.q("__call") != "lyrics.getLyrics") return null
        val lyrics = Data.track(req.q("lyrics_id")?.toLongOrNull())?.let(Data::plain)
            ?: return json(obj("status" to "failure", "error" to obj("code" to "INPUT_INVALID", "msg" to "Lyrics not available")))
        return json(obj("lyrics" to lyrics.replace("\n", "<br>"), "lyrics_copyright" to "Stub Music Publishing"))
    }
}
