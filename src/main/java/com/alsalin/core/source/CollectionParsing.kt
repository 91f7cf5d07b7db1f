/*
 * Turns Deezer and SoundCloud JSON response bodies into MusicCollection and SongInfo lists. Each
 * parser reads one array through objects, drops entries that lack an id or title, and cleans names
 * with PathUtils.legalizeString. SoundCloud playlists can contain titleless stub tracks.
 * soundCloudStubIds lists their ids, soundCloudTrackArray turns a top-level JSON array into
 * objects, and soundCloudTracks takes those objects as extra and swaps each stub for the one with
 * the same id. deezerTracks also returns the next-page URL.
 */
package com.alsalin.core.source

import com.alsalin.core.model.PathUtils
import com.alsalin.core.model.SongInfo
import com.alsalin.core.util.JsonUtil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object CollectionParsing {
    /**
     * Keeps only the object entries of an array. A null or non-array element gives an empty list,
     * so callers never branch on a malformed shape.
     */
    private fun objects(el: JsonElement?): List<JsonObject> =
        (el as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    fun deezerCollections(body: String?, kind: CollectionKind, source: String): List<MusicCollection> {
        return objects(JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("data"))).mapNotNull { obj ->
            val id = JsonUtil.str(obj, "id") ?: return@mapNotNull null
            val title = JsonUtil.str(obj, "title") ?: return@mapNotNull null
            // Entries with a blank title are skipped.
            if (title.isBlank()) return@mapNotNull null
            // If legalizeString returns null, the raw title is kept. Owner comes from artist.name
            // for albums and from user.name for other kinds. The cover tries cover_xl, then
            // cover_big, picture_xl and picture_big. Year is the first four characters of
            // release_date, so "2021-05-03" becomes "2021".
            MusicCollection(
                source = source, id = id, kind = kind,
                title = PathUtils.legalizeString(title) ?: title,
                owner = if (kind == CollectionKind.ALBUM) JsonUtil.extract(obj, listOf("artist", "name"))
                else JsonUtil.extract(obj, listOf("user", "name")),
                coverUrl = JsonUtil.str(obj, "cover_xl") ?: JsonUtil.str(obj, "cover_big") ?: JsonUtil.str(obj, "picture_xl") ?: JsonUtil.str(obj, "picture_big"),
                trackCount = JsonUtil.long_(obj, "nb_tracks")?.toInt() ?: 0,
                year = JsonUtil.str(obj, "release_date")?.take(4),
            )
        }
    }

    fun deezerTracks(body: String?, collection: MusicCollection): Pair<List<SongInfo>, String?> {
        // A body that is not a JSON object gives no songs and no next page.
        val root = JsonUtil.parseObject(body) ?: return emptyList<SongInfo>() to null
        // Only a JSON boolean false matches, because a string primitive's toString keeps its
        // quotes.
        val songs = objects(JsonUtil.extractElement(root, listOf("data"))).mapNotNull { item ->
            if (item["readable"]?.toString() == "false") return@mapNotNull null
            val id = JsonUtil.str(item, "id") ?: return@mapNotNull null
            val title = JsonUtil.str(item, "title") ?: return@mapNotNull null
            // A missing duration becomes 0 seconds.
            val dur = JsonUtil.long_(item, "duration") ?: 0L
            // Missing artist and cover fall back to the collection's owner and cover. A missing
            // album falls back to the collection title only when the collection is an album.
            SongInfo(
                source = collection.source,
                songName = PathUtils.legalizeString(title),
                singers = PathUtils.legalizeString(JsonUtil.extract(item, listOf("artist", "name")) ?: collection.owner),
                album = PathUtils.legalizeString(
                    JsonUtil.extract(item, listOf("album", "title")) ?: if (collection.kind == CollectionKind.ALBUM) collection.title else null
                ),
                duration = SongInfo.formatDuration(dur),
                durationSeconds = dur,
                coverUrl = JsonUtil.extract(item, listOf("album", "cover_xl")) ?: collection.coverUrl,
                identifier = id,
                rawData = mapOf("collection" to collection.title),
            )
        }
        // The next link is returned only if it starts with "http". Null tells the caller there is
        // no further page.
        val next = JsonUtil.str(root, "next")?.takeIf { it.startsWith("http") }
        return songs to next
    }

    // ── SOUNDCLOUD ───────────────────────────────────────────────────────────
    fun soundCloudCollections(body: String?, kind: CollectionKind, source: String): List<MusicCollection> {
        return objects(JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("collection"))).mapNotNull { obj ->
            val id = JsonUtil.str(obj, "id") ?: return@mapNotNull null
            val title = JsonUtil.str(obj, "title") ?: return@mapNotNull null
            if (title.isBlank()) return@mapNotNull null
            val count = JsonUtil.long_(obj, "track_count")?.toInt() ?: 0
            // A missing track_count counts as 0, so such collections are dropped along with empty
            // ones.
            if (count == 0) return@mapNotNull null
            // The first track artwork is used when the collection itself has none.
            val firstTrackArt = objects(JsonUtil.extractElement(obj, listOf("tracks")))
                .firstNotNullOfOrNull { JsonUtil.str(it, "artwork_url") }
            // Artwork URLs are sized up, so "x-large.jpg" becomes "x-t500x500.jpg". Year falls
            // back from release_date to created_at.
            MusicCollection(
                source = source, id = id, kind = kind,
                title = PathUtils.legalizeString(title) ?: title,
                owner = JsonUtil.extract(obj, listOf("user", "username")),
                coverUrl = (JsonUtil.str(obj, "artwork_url") ?: firstTrackArt)?.replace("-large.", "-t500x500."),
                trackCount = count,
                year = (JsonUtil.str(obj, "release_date") ?: JsonUtil.str(obj, "created_at"))?.take(4),
            )
        }
    }

    /** IDs of the titleless stub tracks in a playlist response. */
    fun soundCloudStubIds(playlistBody: String?): List<String> {
        // A stub is a track whose title is missing or blank. Stubs without an id are left out.
        return objects(JsonUtil.extractElement(JsonUtil.parseObject(playlistBody), listOf("tracks"))).mapNotNull { item ->
            if (JsonUtil.str(item, "title").isNullOrBlank()) JsonUtil.str(item, "id") else null
        }
    }

    fun soundCloudTracks(playlistBody: String?, extra: List<JsonObject>, collection: MusicCollection): List<SongInfo> {
        // associateBy keeps the last object for a repeated id.
        val byId = extra.associateBy { JsonUtil.str(it, "id") }
        // Stubs are replaced by the extra object with the same id. Stubs with no match are
        // dropped.
        return objects(JsonUtil.extractElement(JsonUtil.parseObject(playlistBody), listOf("tracks"))).mapNotNull { raw ->
            val item = if (JsonUtil.str(raw, "title").isNullOrBlank()) byId[JsonUtil.str(raw, "id")] ?: return@mapNotNull null else raw
            val id = JsonUtil.str(item, "id") ?: return@mapNotNull null
            val title = JsonUtil.str(item, "title") ?: return@mapNotNull null
            // SoundCloud durations are milliseconds and are truncated to whole seconds, so 215999
            // becomes 215.
            val durMs = JsonUtil.long_(item, "duration") ?: 0L
            // The artist from publisher_metadata wins over the uploader's username. The cover
            // falls back to the collection cover, then to the uploader avatar.
            SongInfo(
                source = collection.source,
                songName = PathUtils.legalizeString(title),
                singers = PathUtils.legalizeString(
                    JsonUtil.extract(item, listOf("publisher_metadata", "artist"))
                        ?: JsonUtil.extract(item, listOf("user", "username"))
                ),
                album = PathUtils.legalizeString(
                    JsonUtil.extract(item, listOf("publisher_metadata", "album_title"))
                        ?: if (collection.kind == CollectionKind.ALBUM) collection.title else null
                ),
                genre = JsonUtil.str(item, "genre"),
                coverUrl = soundCloudTrackArtwork(item, collection.coverUrl),
                duration = SongInfo.formatDuration(durMs / 1000),
                durationSeconds = durMs / 1000,
                identifier = id,
                rawData = mapOf("collection" to collection.title),
            )
        }
    }

    /**
     * Unlike soundCloudTracks, this does no stub replacement, so titleless entries are dropped. It
     * sets no album and no collection cover fallback.
     */
    fun soundCloudRelated(body: String?, source: String): List<SongInfo> {
        return objects(JsonUtil.extractElement(JsonUtil.parseObject(body), listOf("collection"))).mapNotNull { item ->
            val id = JsonUtil.str(item, "id") ?: return@mapNotNull null
            val title = JsonUtil.str(item, "title") ?: return@mapNotNull null
            val durMs = JsonUtil.long_(item, "duration") ?: 0L
            SongInfo(
                source = source,
                songName = PathUtils.legalizeString(title),
                singers = PathUtils.legalizeString(
                    JsonUtil.extract(item, listOf("publisher_metadata", "artist"))
                        ?: JsonUtil.extract(item, listOf("user", "username"))
                ),
                duration = SongInfo.formatDuration(durMs / 1000),
                durationSeconds = durMs / 1000,
                genre = JsonUtil.str(item, "genre"),
                coverUrl = soundCloudTrackArtwork(item),
                identifier = id,
            )
        }
    }

    /**
     * Only a body whose top level is an array yields objects; anything else gives an empty list.
     */
    fun soundCloudTrackArray(body: String?): List<JsonObject> =
        JsonUtil.parse(body).let { objects(it) }
}
