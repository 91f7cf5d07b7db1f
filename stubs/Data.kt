/** Stand-in data: the local catalogue in stubs/data (tracks, artists, albums, lyrics, playlists, podcasts, books, accounts, keys). */
package stubs

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable class Artist(val id: Long, val name: String, val fans: Long, val related: List<Long>, val photo: Boolean = true)
@Serializable class Album(val id: Long, val title: String, val artist: Long, val year: Int, val genre: String)
@Serializable class Track(
    val id: Long, val title: String, val artist: Long, val feat: List<Long> = emptyList(), val album: Long, val dur: Int,
    val audio: String = "mp3", val plays: Long = 0, val lrc: String? = null, val text: String? = null,
    val words: Boolean = false, val instrumental: Boolean = false, val lyricsAt: String = "lrclib", val video: Boolean = false, val canvas: Boolean = false,
)
@Serializable class Playlist(val id: Long, val title: String, val owner: String, val tracks: List<Long>)
@Serializable class Episode(val title: String, val dur: Int, val audio: String = "mp3")
@Serializable class Podcast(val id: Long, val title: String, val author: String, val episodes: List<Episode>)
@Serializable class Book(val id: String, val title: String, val creator: String, val downloads: Long, val chapters: List<Episode>)
@Serializable class SpotifyUser(val user: String, val token: String, val playlists: List<Long>)
@Serializable class YandexPlaylist(val kind: Int, val title: String, val tracks: List<Long>)
@Serializable class YandexUser(
    val uid: String, val login: String, val displayName: String, val token: String, val likedTracks: List<Long>,
    val likedArtists: List<Long>, val likedAlbums: List<Long>, val playlists: List<YandexPlaylist>,
)
@Serializable class TelegramUser(val id: String, val name: String)
@Serializable class VpnServer(val name: String, val protocol: String, val alive: Boolean)
@Serializable class Keys(val vk: String, val qobuzAppId: String, val qobuzSecret: String, val qobuzToken: String, val vpn: String)
@Serializable class Release(val versionCode: Int, val versionName: String, val file: String, val changes: List<String>)
@Serializable class Catalog(
    val artists: List<Artist>, val albums: List<Album>, val tracks: List<Track>, val playlists: List<Playlist>, val podcasts: List<Podcast>,
    val books: List<Book>, val spotify: List<SpotifyUser>, val yandex: List<YandexUser>, val telegram: List<TelegramUser>,
    val vpn: List<VpnServer>, val keys: Keys, val release: Release,
)

object Data {
    /** The stubs/ folder: -Dstubs.root, else the first `stubs` folder at or above the working directory. */
    val root: File by lazy {
        System.getProperty("stubs.root")?.let(::File) ?: generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .map { File(it, "stubs") }.first { File(it, "data/catalog.json").isFile }
    }
    val c: Catalog by lazy { Json.decodeFromString(Catalog.serializer(), File(root, "data/catalog.json").readText()) }
    fun media(name: String) = File(root, "data/media/$name")

    fun artist(id: Long) = c.artists.first { it.id == id }
    fun album(id: Long) = c.albums.first { it.id == id }
    fun track(id: Long?) = c.tracks.firstOrNull { it.id == id }
    fun tracksOf(ids: List<Long>) = ids.mapNotNull(::track)
    fun artistsOf(t: Track) = (listOf(t.artist) + t.feat).map(::artist)
    fun artistLine(t: Track) = artistsOf(t).joinToString(", ") { it.name }
    fun albumOf(t: Track) = album(t.album)
    fun albumTracks(a: Album) = c.tracks.filter { it.album == a.id }
    fun related(t: Track) = (artist(t.artist).related + t.artist).let { near ->
        c.tracks.filter { it.id != t.id && (it.artist in near || albumOf(it).genre == albumOf(t).genre) }.sortedByDescending { it.plays }
    }

    /** Tracks whose title, artists, album or genre hold every word of [query]; exact titles, then the most played first. */
    fun search(query: String?) = c.tracks.filter { matchesAll(query, it.title, artistLine(it), albumOf(it).title, albumOf(it).genre) }
        .sortedWith(compareByDescending<Track> { norm(it.title) == norm(query) }.thenByDescending { it.plays })

    /** Plain lyric text: the given text, or the synced lines without their time tags. */
    fun plain(t: Track) = t.text ?: t.lrc?.lines()?.map { it.replace(Regex("\\[[^]]*]"), "").trim() }?.filter { it.isNotEmpty() }?.joinToString("\n")

    /** Synced lines as (start ms, text); an empty text closes the line before it. */
    fun synced(t: Track) = t.lrc.orEmpty().lines().mapNotNull { line ->
        val (mm, ss, frac, rest) = Regex("^\\[(\\d+):(\\d+)\\.(\\d+)](.*)$").find(line.trim())?.destructured ?: return@mapNotNull null
        (mm.toLong() * 60_000 + ss.toLong() * 1000 + frac.padEnd(3, '0').take(3).toLong()) to rest.trim()
    }

    /** End of synced line [i]: the next line's start, else five seconds on. */
    fun lineEnd(lines: List<Pair<Long, String>>, i: Int) = lines.getOrNull(i + 1)?.first ?: (lines[i].first + 5000)

    private fun digest(seed: String) = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
    /** A stable hex id made from [seed]. */
    fun hex(seed: String, len: Int = 32) = digest(seed).joinToString("") { "%02x".format(it) }.take(len)
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The 11-character YouTube id of a track's song ([video] false) or music video. */
    fun videoId(t: Track, video: Boolean = false) = Base64.getUrlEncoder().encodeToString(digest("yt${if (video) "v" else ""}${t.id}")).take(11)
    fun byVideoId(id: String?) = c.tracks.firstOrNull { videoId(it) == id || it.video && videoId(it, true) == id }

    /** Cover image on a CDN host; [Media] draws it at the size named in the path. */
    fun cover(host: String, key: String, size: Int = 600) = "https://$host/img/$key/${size}x$size.jpg"
}
