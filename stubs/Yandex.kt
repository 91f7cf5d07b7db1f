/** Stands in for the Yandex Music API (api.music.yandex.net: account, likes, playlists, albums, search, download-info) and its storage hosts. */
package stubs

import java.util.UUID

object Yandex {
    /** The editorial new-releases playlist the app follows: the tracks of the two latest years' albums. */
    const val RELEASES = "b54811f9-4c5c-9f92-900a-ba8979dd5216"

    private fun fail(name: String) = json(obj("error" to obj("name" to name, "message" to name.replace('-', ' '))))
    private fun ok(result: Any?) = json(obj("result" to result))
    private fun cover(key: String) = "avatars.yandex.net/get-music-content/${Data.hex(key, 24)}/%%"
    private fun uuid(p: Playlist) = UUID.nameUUIDFromBytes("ym-playlist-${p.id}".toByteArray()).toString()
    private fun items(tracks: List<Track>) = tracks.map { obj("id" to it.id, "albumId" to it.album, "track" to track(it)) }
    private fun playlist(kind: Any, title: String, tracks: List<Long>) = ok(obj("kind" to kind, "title" to title, "trackCount" to tracks.size, "tracks" to items(Data.tracksOf(tracks))))

    private fun track(t: Track) = obj(
        "id" to t.id.toString(), "title" to t.title, "durationMs" to t.dur * 1000L, "coverUri" to cover("al${t.album}"),
        "artists" to Data.artistsOf(t).map { obj("name" to it.name) },
        "albums" to listOf(Data.albumOf(t).let { obj("id" to it.id, "title" to it.title, "genre" to norm(it.genre), "coverUri" to cover("al${it.id}")) }),
    )

    /** A wrong OAuth token is refused with an error body, as the readers expect; without a token only public data and previews come. */
    fun api(req: Req): Res? {
        val token = req.header("Authorization")?.removePrefix("OAuth ")?.trim()
        val user = Data.c.yandex.firstOrNull { it.token == token }
        if (token != null && user == null) return fail("unauthorized")
        val s = req.segments
        return when {
            s == listOf("account", "status") -> user?.let { ok(obj("account" to obj("uid" to it.uid, "login" to it.login, "displayName" to it.displayName))) } ?: fail("unauthorized")
            s == listOf("search") -> {
                val page = req.q("page")?.toIntOrNull() ?: 0
                val hits = Data.search(req.q("text"))
                ok(obj("tracks" to obj("total" to hits.size, "perPage" to 20, "results" to hits.drop(page * 20).take(20).map(::track))))
            }
            s.size == 2 && s[0] == "playlist" -> if (s[1] == RELEASES) {
                val latest = Data.c.albums.maxOf { it.year }
                playlist(1076, "Новые релизы", Data.c.albums.filter { it.year >= latest - 1 }.sortedByDescending { it.year }.flatMap(Data::albumTracks).map { it.id })
            } else Data.c.playlists.firstOrNull { uuid(it) == s[1] }?.let { playlist(it.id, it.title, it.tracks) } ?: fail("not-found")
            s.size == 3 && s[0] == "albums" && s[2] == "with-tracks" -> Data.c.albums.firstOrNull { it.id.toString() == s[1] }
                ?.let { ok(obj("id" to it.id, "title" to it.title, "artists" to listOf(obj("name" to Data.artist(it.artist).name)), "volumes" to listOf(Data.albumTracks(it).map(::track)))) }
                ?: fail("not-found")
            s.size == 3 && s[0] == "tracks" && s[2] == "download-info" -> {
                val t = Data.track(s[1].toLongOrNull()) ?: return fail("not-found")
                val variants = if (user == null) listOf(Triple("mp3", 128, true)) else listOf(Triple("mp3", 320, false), Triple("aac", 192, false), Triple("mp3", 128, false))
                ok(variants.map { (codec, kbps, preview) ->
                    obj("codec" to codec, "bitrateInKbps" to kbps, "preview" to preview,
                        "downloadInfoUrl" to "https://storage.mds.yandex.net/download-info/${t.id}-$codec-$kbps${if (preview) "-preview" else ""}?sign=${Data.hex("s${t.id}$kbps", 20)}")
                })
            }
            s.size == 4 && s[0] == "users" -> {
                val owner = Data.c.yandex.firstOrNull { it.uid == s[1] || it.login == s[1] } ?: return fail("not-found")
                when {
                    s[2] == "playlists" && s[3] == "list" -> ok(owner.playlists.map { obj("kind" to it.kind, "title" to it.title, "trackCount" to it.tracks.size) })
                    s[2] == "playlists" -> owner.playlists.firstOrNull { it.kind.toString() == s[3] }?.let { playlist(it.kind, it.title, it.tracks) } ?: fail("not-found")
                    s[2] != "likes" -> null
                    user?.uid != owner.uid -> fail("forbidden")
                    s[3] == "tracks" -> ok(obj("library" to obj("uid" to owner.uid, "tracks" to items(Data.tracksOf(owner.likedTracks)))))
                    s[3] == "artists" -> ok(obj("library" to obj("artists" to owner.likedArtists.map { obj("artist" to obj("id" to it, "name" to Data.artist(it).name)) })))
                    s[3] == "albums" -> ok(obj("library" to obj("albums" to owner.likedAlbums.map(Data::album).map {
                        obj("album" to obj("id" to it.id, "title" to it.title, "artists" to listOf(obj("name" to Data.artist(it.artist).name))))
                    })))
                    else -> null
                }
            }
            else -> null
        }
    }

    /** download-info XML: host, path, ts and s of the signed get-mp3 link (served by [Media] by its file type). */
    fun storage(req: Req): Res? {
        val (id, codec, kbps, preview) = Regex("^/download-info/(\\d+)-(\\w+)-(\\d+)(-preview)?$").find(req.path)?.destructured ?: return null
        return text("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<download-info><host>s${id.takeLast(2)}vla.storage.yandex.net</host>" +
            "<path>/rmusic/${Data.hex("rm$id$kbps", 24)}/$id$preview.${if (codec == "aac") "m4a" else "mp3"}</path><ts>${Data.hex("ts$id", 12)}</ts>" +
            "<region>-1</region><s>${Data.hex("sig$id$kbps", 32)}</s></download-info>\n", "text/xml; charset=utf-8")
    }
}
