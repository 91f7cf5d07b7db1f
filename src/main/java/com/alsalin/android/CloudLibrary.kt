/*
 * Converts a music library to and from one flat JSON object whose keys are prefixed paths such as
 * "like/", "playlist/", "track/", "order/" and "album/", and computes and applies differences
 * between two such objects. encode builds the object, changes yields the keys whose values differ
 * with JsonNull marking a removal, and apply merges such a diff back in. likes, playlists and
 * albums read the object back into model values, with song encoding and decoding passed in by
 * callers as string callbacks.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicCollection
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object CloudLibrary {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Walks the union of both key sets, so a key found only in previous comes out as JsonNull; for
     * example previous {a:1} and current {} gives {a:null}.
     */
    fun changes(previous: JsonObject, current: JsonObject): JsonObject = buildJsonObject {
        (previous.keys + current.keys).forEach {
            if (previous[it] != current[it]) put(it, current[it] ?: JsonNull)
        }
    }

    fun apply(items: JsonObject, changes: JsonObject): JsonObject {
        val result = items.toMutableMap()
        // JsonNull is read as the removal marker that changes writes.
        changes.forEach { (key, value) ->
            if (value == JsonNull) result.remove(key) else result[key] = value
        }
        // Drop tracks and orderings whose playlist no longer exists
        result.keys.removeAll { key ->
            (key.startsWith("track/") || key.startsWith("order/")) &&
                "playlist/${key.split('/', limit = 3)[1]}" !in result
        }
        return JsonObject(result)
    }

    fun encode(
        likes: List<SongInfo>,
        playlists: List<MusicPlaylist>,
        albums: List<MusicCollection>,
        encodeSongs: (List<SongInfo>) -> String
    ): JsonObject = buildJsonObject {
        // encodeSongs must return a JSON array of the same length and order as its input, because
        // element i is paired with likes[i] by index; songs sharing a key overwrite each other, so
        // the last one wins.
        val likeSongs = json.parseToJsonElement(encodeSongs(likes.map { it.forCloud() })).jsonArray
        likes.forEachIndexed { index, song -> put("like/${song.key()}", likeSongs[index]) }
        userPlaylists(playlists).forEach { playlist ->
            val playlistId = safeKey(playlist.id)
            // The URL-encoded id keeps any '/' in the id from shifting the segments that apply and
            // playlists split on, while the raw id stays inside the value.
            put("playlist/$playlistId", buildJsonObject {
                put("id", playlist.id)
                put("name", playlist.name)
                playlist.spotifyOwner?.let { put("owner", it) }
                playlist.spotifyId?.let { put("externalId", it) }
            })
            val tracks = json.parseToJsonElement(encodeSongs(playlist.tracks.map { it.forCloud() })).jsonArray
            playlist.tracks.forEachIndexed { index, song -> put("track/$playlistId/${song.key()}", tracks[index]) }
            // Track keys alone carry no sequence, so the playlist's order is stored as its own
            // list of song keys.
            put("order/$playlistId", buildJsonObject {
                put("keys", JsonArray(playlist.tracks.map { JsonPrimitive(it.key()) }))
            })
        }
        // Album covers pass through safeCover before serialization.
        albums.forEach { album ->
            put("album/${album.source}/${album.id}", json.encodeToJsonElement(MusicCollection.serializer(), album.copy(coverUrl = safeCover(album.coverUrl))))
        }
    }

    /**
     * Gathers every "like/" value into one array so decode runs once.
     */
    fun likes(items: JsonObject, decode: (String) -> List<SongInfo>): List<SongInfo> = decode(
        JsonArray(items.filterKeys { it.startsWith("like/") }.values.toList()).toString()
    ).groupSourceVersions()

    fun playlists(
        items: JsonObject,
        originals: List<MusicPlaylist>,
        decode: (String) -> List<SongInfo>
    ): List<MusicPlaylist> {
        // Groups track entries by their encoded playlist id, the second path segment.
        val tracks = items.entries
            .filter { it.key.startsWith("track/") }
            .groupBy { it.key.split('/', limit = 3)[1] }
        val originalById = originals.associateBy { it.id }
        return items.mapNotNull { (key, value) ->
            if (!key.startsWith("playlist/")) return@mapNotNull null
            val objectValue = value.jsonObject
            // Playlist entries missing an id or name are skipped.
            val id = objectValue["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val name = objectValue["name"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val safeId = key.removePrefix("playlist/")
            val tracksByKey = tracks[safeId].orEmpty().associate { it.key.split('/', limit = 3)[2] to it.value }
            val order = (items["order/$safeId"]?.jsonObject?.get("keys") as? JsonArray ?: JsonArray(emptyList()))
                .map { it.jsonPrimitive.content }
            // Ordered keys come first, then any tracks absent from the order list; distinct drops
            // repeats and keys without a track vanish, so order [b,a] with tracks {a,b,c} yields
            // b, a, c.
            val orderedTracks = (order + tracksByKey.keys).distinct().mapNotNull { tracksByKey[it] }
            // syncUrl and lastSyncedAt are not stored in the cloud object, so they come from the
            // local playlist with the same id, with lastSyncedAt defaulting to 0.
            val before = originalById[id]
            MusicPlaylist(
                id = id,
                name = name,
                tracks = decode(JsonArray(orderedTracks).toString()).groupSourceVersions(),
                spotifyOwner = objectValue["owner"]?.jsonPrimitive?.content,
                spotifyId = objectValue["externalId"]?.jsonPrimitive?.content,
                syncUrl = before?.syncUrl,
                lastSyncedAt = before?.lastSyncedAt ?: 0L
            )
        }
    }

    /**
     * Decodes every "album/" value directly as a MusicCollection.
     */
    fun albums(items: JsonObject): List<MusicCollection> = json.decodeFromJsonElement(
        ListSerializer(MusicCollection.serializer()),
        JsonArray(items.filterKeys { it.startsWith("album/") }.values.toList())
    )

    /**
     * Percent-encodes the id as UTF-8 so it can sit in one key segment.
     */
    private fun safeKey(value: String): String = URLEncoder.encode(value, "UTF-8")
}
