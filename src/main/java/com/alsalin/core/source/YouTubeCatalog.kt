/*
 * Converts YouTube Music JSON responses into app models by passing the parsing to InnertubeParser.
 * Each parsed Song goes through track and becomes a SongInfo tagged with the YouTubeMusicClient
 * source. Browse results are filtered by BrowseType to get artists, albums or playlists.
 */
package com.alsalin.core.source

import com.music.bitchord.data.innertube.InnertubeParser
import com.music.bitchord.data.model.BrowseItem
import com.music.bitchord.data.model.BrowseType
import com.music.bitchord.data.model.SearchResult
import com.music.bitchord.data.model.Song
import com.alsalin.core.model.SongInfo
import kotlinx.serialization.json.JsonObject

internal object YouTubeCatalog {

    /**
     * Keeps only the track rows of the search page and drops every other kind of row.
     */
    fun videos(root: JsonObject): List<SongInfo> = InnertubeParser.parseSearchPage(root, true).rows
        .filterIsInstance<SearchResult.Track>().map { track(it.song) }
    fun songs(root: JsonObject): List<SongInfo> = InnertubeParser.parseSearchSongs(root).map { track(it) }

    fun radio(root: JsonObject): List<SongInfo> = InnertubeParser.parseWatchQueue(
        root,
        deep = true
    ).map { track(it) }

    /**
     * Uses the songs on the playlist shelf when one is found, and otherwise falls back to
     * collectSongsDeep over the whole root.
     */
    fun browse(root: JsonObject): List<SongInfo> = (InnertubeParser.parsePlaylistShelf(root)?.songs
        ?: InnertubeParser.collectSongsDeep(root)).map { track(it) }

    fun artists(root: JsonObject): List<BrowseItem> = items(root, BrowseType.ARTIST)
    /**
     * ALBUM selects album items, and every other kind is treated as a playlist.
     */
    fun collections(root: JsonObject, kind: CollectionKind): List<MusicCollection> =
        items(root, if (kind == CollectionKind.ALBUM) BrowseType.ALBUM else BrowseType.PLAYLIST)
            .map { MusicCollection("YouTubeMusicClient", it.browseId, kind, it.title, it.subtitle, it.thumbnailUrl) }

    private fun items(root: JsonObject, type: BrowseType): List<BrowseItem> =
        InnertubeParser.parseSearch(root).filterIsInstance<SearchResult.Browse>().map { it.item }
            .filter { it.type == type }

    /**
     * For "3:25" the fold gives 3*60+25 = 205 seconds, and a null duration text gives 0.
     */
    fun track(song: Song): SongInfo {
        // "h:mm:ss" / "m:ss" -> seconds; an unparsable part resets the running total
        val seconds = song.durationText?.split(':')?.fold(0L) { acc, part ->
            part.toLongOrNull()?.let { acc * 60 + it } ?: 0L
        } ?: 0L
        // Only video entries carry a rawData flag.
        return SongInfo(
            source = "YouTubeMusicClient",
            identifier = song.videoId,
            songName = song.title,
            singers = song.artist,
            album = song.albumName,
            durationSeconds = seconds,
            duration = SongInfo.formatDuration(seconds),
            coverUrl = song.thumbnailUrl,
            rawData = if (song.isVideo) mapOf("youtubeMusicVideo" to true) else emptyMap()
        )
    }
}
