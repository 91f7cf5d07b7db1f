/** Stands in for the Internet Archive (archive.org): advanced search, item metadata, cover service and file downloads of audiobooks. */
package stubs

object Archive {
    fun api(req: Req): Res? {
        val s = req.segments
        val book = Data.c.books.firstOrNull { it.id == s.getOrNull(if (s.firstOrNull() == "services") 2 else 1) }
        return when {
            req.path == "/advancedsearch.php" -> search(req)
            s.size == 2 && s[0] == "metadata" -> json(book?.let(::metadata) ?: obj())
            s.size == 3 && s[0] == "services" && s[1] == "img" -> book?.let { Media.image(req, "bk${it.id}", sized = 400) }
            s.size >= 3 && s[0] == "download" -> if (book != null) Media.serve(req) else notFound()
            else -> null
        }
    }

    /** The query is `q` or whichever parameter holds the Lucene expression; each `title:"…"` term must be in the title or creator. */
    private fun search(req: Req): Res {
        val query = req.q("q") ?: req.params.firstOrNull { "mediatype:" in it.second }?.second.orEmpty()
        val terms = Regex("title:\"([^\"]*)\"").findAll(query).map { it.groupValues[1] }.toList()
        val rows = req.q("rows")?.toIntOrNull()?.coerceIn(1, 1000) ?: 50
        val page = req.q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        var hits = Data.c.books.filter { b -> terms.all { matchesAll(it, b.title) || matchesAll(it, b.creator) } }
        if (req.q("sort[]")?.startsWith("downloads") == true) hits = hits.sortedByDescending { it.downloads }
        return json(obj("response" to obj("numFound" to hits.size, "start" to (page - 1) * rows,
            "docs" to hits.drop((page - 1) * rows).take(rows).map { obj("identifier" to it.id, "title" to it.title, "creator" to it.creator) })))
    }

    /** Each chapter: the original file and a derived copy naming it, next to files that are not audio. */
    private fun metadata(b: Book) = obj(
        "metadata" to obj("identifier" to b.id, "title" to b.title, "creator" to b.creator),
        "files" to b.chapters.flatMapIndexed { i, e ->
            val name = "%02d_%s".format(i + 1, norm(e.title).replace(' ', '_'))
            val common = arrayOf("title" to e.title, "length" to if (i % 2 == 0) "%d:%02d".format(e.dur / 60, e.dur % 60) else "${e.dur}.25",
                "size" to Data.media("tone.${e.audio}").length().toString())
            listOf(obj("name" to "$name.${e.audio}", "source" to "original", "track" to "${i + 1}", *common),
                obj("name" to "${name}_64kb.mp3", "source" to "derivative", "original" to "$name.${e.audio}", *common))
        } + listOf(obj("name" to "cover.jpg", "source" to "original"), obj("name" to "${b.id}_meta.xml", "source" to "original")),
    )
}
