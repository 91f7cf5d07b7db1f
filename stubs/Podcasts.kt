/** Stands in for the podcast directory (api.podcastindex.org, iTunes-shaped search) and the RSS feeds it points to (feeds.example). */
package stubs

object Podcasts {
    fun search(req: Req): Res? = if (req.path != "/search") null else json(obj("results" to Data.c.podcasts.filter { matchesAll(req.q("term"), it.title, it.author) }.map {
        obj("collectionName" to it.title, "artistName" to it.author, "feedUrl" to "https://feeds.example/${it.id}/rss.xml",
            "artworkUrl100" to Data.cover("feeds.example", "pc${it.id}", 100), "artworkUrl600" to Data.cover("feeds.example", "pc${it.id}", 600))
    }))

    /** The RSS feed; the last episode's enclosure is relative and durations alternate between h:mm:ss and seconds. */
    fun feed(req: Req): Res? {
        val p = Data.c.podcasts.firstOrNull { req.path == "/${it.id}/rss.xml" } ?: return null
        val items = p.episodes.mapIndexed { i, e ->
            val file = "media/ep${i + 1}.${e.audio}"
            val url = if (i == p.episodes.lastIndex) file else "https://feeds.example/${p.id}/$file"
            val duration = if (i % 2 == 0) "%d:%02d:%02d".format(e.dur / 3600, e.dur / 60 % 60, e.dur % 60) else "${e.dur}"
            "<item><title>${e.title}</title><enclosure url=\"$url\" type=\"${Media.types[e.audio]}\" length=\"${Data.media("tone.${e.audio}").length()}\"/>" +
                "<itunes:duration>$duration</itunes:duration></item>"
        }
        return text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>" +
            "<title>${p.title}</title>\n${items.joinToString("\n")}\n</channel></rss>\n", "application/rss+xml; charset=utf-8")
    }
}
