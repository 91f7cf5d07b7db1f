/** Stands in for Apple: the iTunes Search API (songs, music videos) and the Apple Music web search page with its embedded data. */
package stubs

object Apple {
    fun itunes(req: Req): Res? {
        if (req.path != "/search") return null
        val video = req.q("entity") == "musicVideo"
        // Videos of Cyrillic titles are sold in the "ru" storefront only.
        val ru = req.q("country") == "ru"
        val hits = Data.search(req.q("term")).filter { !video || it.video && (ru || !Regex("\\p{IsCyrillic}").containsMatchIn(it.title)) }
        return json(obj("results" to hits.take(req.q("limit")?.toIntOrNull() ?: 50).map { t ->
            obj(
                "trackId" to t.id, "trackName" to t.title, "artistName" to Data.artistLine(t), "collectionName" to Data.albumOf(t).title,
                "trackTimeMillis" to t.dur * 1000L, "artworkUrl100" to "https://is1-ssl.mzstatic.com/image/thumb/Music/al${t.album}/100x100bb.jpg",
                "previewUrl" to if (video) "https://video-ssl.itunes.apple.com/itunes-assets/Video/${Data.hex("mv${t.id}", 16)}/${t.id}.mp4"
                else "https://audio-ssl.itunes.apple.com/itunes-assets/AudioPreview/${Data.hex("ap${t.id}", 16)}/${t.id}.m4a",
            )
        }))
    }

    /** The web search page: songs whose lyrics hold the phrase carry a "Lyrics:" line, title hits come without. */
    fun web(req: Req): Res? {
        if (!Regex("^/[a-z]{2}/search$").matches(req.path)) return null
        val phrase = norm(req.q("term"))
        val items = Data.c.tracks.mapNotNull { t ->
            val line = Data.plain(t)?.lines()?.firstOrNull { phrase.isNotEmpty() && phrase in norm(it) }
            if (line == null && !matchesAll(phrase, t.title, Data.artistLine(t))) return@mapNotNull null
            obj("contentDescriptor" to obj("kind" to "song"), "title" to t.title, "subtitle" to "Song · ${Data.artistLine(t)}",
                "subtitleLinks" to Data.artistsOf(t).map { obj("title" to it.name) }, "subheadline" to line?.let { "Lyrics: …$it…" })
        }
        val data = obj("data" to listOf(obj("data" to obj("sections" to listOf(obj("items" to items))))))
        return html("<script type=\"application/json\" id=\"serialized-server-data\">$data</script>")
    }
}
