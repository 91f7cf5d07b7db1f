/*
 * Checks the Spotify and Yandex link parsers against canned replies from FakeWeb, so no real
 * network is used. The Spotify test installs a JVM-wide ProxySelector that sends requests to the
 * fake host, then restores the previous selector in a finally block. The Yandex test builds a
 * YandexMusicClient and checks which link forms reach the fake API and what each one yields.
 */
package com.alsalin.core.transfer

import com.alsalin.core.FakeWeb
import com.alsalin.core.Reply
import com.alsalin.core.source.MusicClientConfig
import com.alsalin.core.source.YandexMusicClient
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Test

class LinkParsersTest {
    /**
     * Wraps entity JSON in a __NEXT_DATA__ script at props.pageProps.state.data.entity; both embed
     * replies below are built with it.
     */
    private fun page(entity: String) =
        """<script id="__NEXT_DATA__" type="application/json">{"props":{"pageProps":{"state":{"data":{"entity":$entity}}}}}</script>"""

    /**
     * Only the album and track embed paths answer; any other path, such as the Gone playlist,
     * gives null.
     */
    private fun spotify(path: String) = when (path) {
        "/embed/album/AbC123" -> Reply(body = page("""{"title":"Mix","coverArt":{"sources":[{"url":"s","width":300,"height":300},
            {"url":"L","width":640,"height":640}]},"trackList":[{"uri":"spotify:track:T1","title":" One ","subtitle":"A, B","duration":215999},{"title":" "}]}"""))
        "/embed/track/Xyz" -> Reply(body = page("""{"name":"Solo","uri":"spotify:track:Xyz","artists":[{"name":"A"},{"x":1}],"duration":1000,
            "visualIdentity":{"image":[{"url":"v"}]}}"""))
        else -> null
    }

    @Test
    fun spotifyLinksOfEveryFormReadTheEmbedPage() {
        // Saved before the swap, so the installed selector can delegate to it once open is false,
        // and finally can reinstall it.
        val previous = ProxySelector.getDefault()
        FakeWeb(listOf("open.spotify.com")) { _, path -> spotify(path) }.use { web ->
            // The parser's own client keeps the JVM's proxy selector, so it falls back once closed.
            var open = true
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI?) = if (open) listOf(web.proxy) else previous.select(uri)
                override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) = Unit
            })
            try {
                fun parse(url: String) = SpotifyLinkParser.parse(url)
                // The album case: the leading text, the intl-de prefix and the ?si query are
                // ignored. The title " One " is trimmed and the blank second entry is dropped.
                // 215999 ms becomes 215 s by truncation, and the cover is L, the 640 px source,
                // not the 300 px s.
                assertEquals(SpotifyParseResult.Success(SpotifyLink("album", "AbC123", "Mix",
                    listOf(SpotifyLinkTrack("T1", "One", "A, B", "Mix", 215, "L")))),
                    parse("see https://open.spotify.com/intl-de/album/AbC123?si=q"))
                // A bare URI works too: the artist entry with no name is skipped, the album is
                // empty, 1000 ms gives 1 s and the cover comes from visualIdentity.
                assertEquals(SpotifyParseResult.Success(SpotifyLink("track", "Xyz", "Solo",
                    listOf(SpotifyLinkTrack("Xyz", "Solo", "A", "", 1, "v")))), parse("spotify:track:Xyz"))
                // A playlist path the fake does not answer reads as missing or private, and an
                // artist link is refused as the wrong kind.
                assertEquals(listOf("Spotify: плейлист не найден или он приватный", "Spotify: нужна ссылка на плейлист, альбом или трек"),
                    listOf("open.spotify.com/playlist/Gone", "https://open.spotify.com/artist/A").map { (parse(it) as SpotifyParseResult.Failure).message })
            } finally {
                open = false
                ProxySelector.setDefault(previous)
            }
        }
    }

    @Test
    fun yandexLinksPickTheirApiPathAndOthersAskNothing() {
        // Keys are the API paths the client must build from each link; any other path gets no
        // reply from the fake.
        val api = mapOf(
            "/users/alice/playlists/1000" to """{"result":{"title":"P","tracks":[{"track":{"id":"1","title":"One","version":"Live",
                "artists":[{"name":"A"},{"name":"B"}],"durationMs":215999,"albums":[{"title":"Al","coverUri":"img/%%"}]}},
                {"track":{"id":"1","title":"One"}},{"track":{"id":"2","title":" "}}]}}""",
            "/playlist/uuid-1" to """{"result":{"tracks":[{"id":"3","title":"Three"}]}}""",
            "/albums/77/with-tracks" to """{"result":{"title":"Alb","volumes":[[{"id":"4","title":"Four"}],[{"id":"5","title":"Five"}]]}}""",
        )
        FakeWeb(listOf("api.music.yandex.net")) { _, path -> api[path]?.let { Reply(body = it) } }.use { web ->
            val client = YandexMusicClient(MusicClientConfig())
            val one = client.parsePlaylist("https://music.yandex.ru/users/alice/playlists/1000?utm=x").single()
            assertEquals(listOf("1", "One (Live)", "A, B", "Al", "https://img/400x400", "P", 215L),
                listOf(one.identifier, one.songName, one.singers, one.album, one.coverUrl, one.rawData["playlistTitle"], one.durationSeconds))
            // Surrounding spaces are trimmed and the .com host is accepted; this link maps to
            // /playlist/uuid-1.
            assertEquals(listOf("3"), client.parsePlaylist(" https://music.yandex.com/playlists/uuid-1 ").map { it.identifier })
            // Both volumes are flattened in order, giving 4 then 5.
            assertEquals(listOf("4", "5"), client.parsePlaylist("https://music.yandex.ru/album/77").map { it.identifier })
            // A track inside an album, a foreign host and a non-URL each give an empty list.
            for (other in listOf("https://music.yandex.ru/album/77/track/4", "https://example.com/users/alice/playlists/1000", "nonsense")) {
                assertEquals(emptyList<Any>(), client.parsePlaylist(other))
            }
            // Three entries, one for each link above that has a path in api.
            assertEquals(3, web.seen.size)
        }
    }
}
