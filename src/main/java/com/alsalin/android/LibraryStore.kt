/*
 * Stores the app's library and session state in private SharedPreferences: likes, downloads,
 * playlists, liked albums, search and playback state, artist preferences and service credentials.
 * Song lists are saved as JSON arrays through encodeSongs and decodeSongs, with nested source
 * versions encoded recursively, and malformed data reads back as empty. Likes, downloads and
 * playlists are cached in volatile fields, and the methods that rewrite them lock the instance and
 * update preferences and cache together. A downloads index is rebuilt whenever the downloads list
 * instance changes. Cloud sync has two steps: captureCloudLibrary takes a snapshot, and
 * applyCloudLibrary later merges a remote library with the local edits made since then.
 */
package com.alsalin.android

import android.content.Context
import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.CollectionKind
import com.alsalin.core.source.MusicCollection
import java.io.File
import java.net.URI
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Identifies an album by its source together with its id. */
fun MusicCollection.albumKey(): Pair<String, String> = source to id

class LibraryStore(context: Context) {

    private val prefs = context.getSharedPreferences("alsalin_library", Context.MODE_PRIVATE)
    private val oauthPrefs = context.getSharedPreferences("youtube_oauth", Context.MODE_PRIVATE)
    /**
     * Ignoring unknown keys and parsing leniently lets stored JSON with extra or loosely formatted
     * fields still decode; explicitNulls = false leaves null properties out when serializers
     * encode spoken favorites and liked albums.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    // Decoded copies kept in memory so reads don't re-parse the stored JSON.
    @Volatile private var cachedLikes: List<SongInfo>? = null
    @Volatile private var cachedDownloaded: List<SongInfo>? = null
    @Volatile private var cachedPlaylists: List<MusicPlaylist>? = null
    // Index of downloaded tracks, rebuilt when the downloaded list changes.
    @Volatile private var downloadLookup: DownloadLookup? = null

    /**
     * Runs a one-time migration on the first read: a stored selection loses the QobuzMusicClient
     * entry and goes through supportedSources(), then the flag is set so later reads return the
     * stored set untouched. Null means no selection was ever saved; it stays null and only the
     * flag is written.
     */
    val activeSources: Set<String>?
        get() {
            val current = prefs.getStringSet(KEY_SOURCES, null)
            if (prefs.getBoolean("qobuz_opt_in_migrated", false)) {
                return current
            }
            val withoutQobuz = current?.let { (it - "QobuzMusicClient").supportedSources() }
            prefs.edit()
                .apply { if (withoutQobuz != null) putStringSet(KEY_SOURCES, withoutQobuz) }
                .putBoolean("qobuz_opt_in_migrated", true)
                .apply()
            return withoutQobuz
        }
    /**
     * Setting the flag here stops the migration in activeSources from later rewriting an explicit
     * choice; null removes the key, so activeSources then reads null.
     */
    fun setActiveSources(value: Set<String>?) = prefs.edit()
        .putBoolean("qobuz_opt_in_migrated", true)
        .apply { if (value == null) remove(KEY_SOURCES) else putStringSet(KEY_SOURCES, value) }
        .apply()

    val lastKeyword: String
        get() = prefs.getString(KEY_KEYWORD, "").orEmpty()
    fun setLastKeyword(value: String) = prefs.edit().putString(KEY_KEYWORD, value).apply()

    val autoDownload: Boolean
        get() = prefs.getBoolean("auto_download", false)
    fun setAutoDownload(value: Boolean) = prefs.edit().putBoolean("auto_download", value).apply()

    /**
     * Clamped on both read and write: storing 5 reads back as 10, 500 reads back as 200, and an
     * unset value reads as the default 25.
     */
    var autoDownloadLimit: Int
        get() = prefs.getInt("auto_limit", 25).coerceIn(10, 200)
        set(value) = prefs.edit().putInt("auto_limit", value.coerceIn(10, 200)).apply()
    /**
     * Each credential setter trims surrounding whitespace before storing, and each getter returns
     * an empty string rather than null when nothing is stored.
     */
    var spotifyToken: String
        get() = prefs.getString("spotify_sync_token", "").orEmpty()
        set(value) = prefs.edit().putString("spotify_sync_token", value.trim()).apply()
    var yandexToken: String
        get() = prefs.getString("yandex_token", "").orEmpty()
        set(value) = prefs.edit().putString("yandex_token", value.trim()).apply()
    var qobuzAppId: String
        get() = prefs.getString("qobuz_app_id", "").orEmpty()
        set(value) = prefs.edit().putString("qobuz_app_id", value.trim()).apply()
    var qobuzAppSecret: String
        get() = prefs.getString("qobuz_app_secret", "").orEmpty()
        set(value) = prefs.edit().putString("qobuz_app_secret", value.trim()).apply()
    var qobuzUserToken: String
        get() = prefs.getString("qobuz_user_token", "").orEmpty()
        set(value) = prefs.edit().putString("qobuz_user_token", value.trim()).apply()
    var soundcloudClientId: String
        get() = prefs.getString("soundcloud_client_id", "").orEmpty()
        set(value) = prefs.edit().putString("soundcloud_client_id", value.trim()).apply()

    // YouTube OAuth client and refresh token live in their own preferences file.
    var youtubeOAuthClientId: String
        get() = oauthPrefs.getString("youtube_oauth_client_id", "").orEmpty()
        set(value) = oauthPrefs.edit().putString("youtube_oauth_client_id", value.trim()).apply()
    var youtubeOAuthClientSecret: String
        get() = oauthPrefs.getString("youtube_oauth_client_secret", "").orEmpty()
        set(value) = oauthPrefs.edit().putString("youtube_oauth_client_secret", value.trim()).apply()
    var youtubeOAuthRefreshToken: String
        get() = oauthPrefs.getString("youtube_oauth_refresh_token", "").orEmpty()
        set(value) = oauthPrefs.edit().putString("youtube_oauth_refresh_token", value.trim()).apply()

    /**
     * Paths that no longer name an existing file are filtered out on every read. Because
     * addAutomaticFile writes this filtered set plus the new path, stale entries also leave
     * storage on the next add.
     */
    fun automaticFiles(): Set<String> = prefs.getStringSet("automatic_files", emptySet())
        .orEmpty().filter { File(it).isFile }.toSet()
    fun addAutomaticFile(path: String) = prefs.edit()
        .putStringSet("automatic_files", automaticFiles() + path).apply()

    // Propagates genre/tags into every stored list; a list without a changed item
    // is left untouched.
    @Synchronized
    fun updateMetadata(song: SongInfo) {
        // Rows are matched by key(), and a row counts as changed only when its genre or tags
        // differ from song's, so a row that is already current causes no write.
        val semanticKey = song.key()
        fun needsUpdate(track: SongInfo) =
            track.key() == semanticKey && (track.genre != song.genre || track.tags != song.tags)
        // Returns the very same list instance when nothing changes; update() and the playlist pass
        // test that identity to skip rewriting unchanged lists.
        fun List<SongInfo>.next(): List<SongInfo> {
            if (none { needsUpdate(it) }) return this
            return map {
                if (needsUpdate(it)) it.copy(genre = song.genre, tags = song.tags) else it
            }
        }
        // One editor collects every changed list so they are all committed by a single apply().
        val editor = prefs.edit()
        // Of these lists only likes and downloads have in-memory caches, so only those two are
        // refreshed alongside the write.
        fun update(name: String, read: () -> List<SongInfo>) {
            val before = read()
            val after = before.next()
            if (after !== before) {
                editor.putString(name, encodeSongs(after))
                if (name == KEY_LIKES) cachedLikes = after
                if (name == "downloaded_tracks") cachedDownloaded = after
            }
        }
        update(KEY_RESULTS) { decodeSongs(prefs.getString(KEY_RESULTS, null)) }
        update(KEY_WAVE) { decodeSongs(prefs.getString(KEY_WAVE, null)) }
        // Likes and downloads are read through their caches, so the comparison runs on the same
        // lists readers see.
        update(KEY_LIKES) { likes() }
        update(KEY_QUEUE) { decodeSongs(prefs.getString(KEY_QUEUE, null)) }
        update("downloaded_tracks") { downloaded() }
        editor.apply()
        // Playlists are written through savePlaylists, which also refreshes their cache; its lock
        // is re-entered on the monitor this method already holds.
        val playlists = playlists()
        val updatedPlaylists = playlists.map { playlist ->
            val tracks = playlist.tracks.next()
            if (tracks === playlist.tracks) playlist else playlist.copy(tracks = tracks)
        }
        // Playlists whose tracks did not change stay the same instances, so the lists compare
        // equal and nothing is written.
        if (updatedPlaylists != playlists) savePlaylists(updatedPlaylists)
    }
    /**
     * Double-checked caching: once the cache is filled, the volatile read avoids locking. On a
     * miss the lock is taken and the cache checked again, so concurrent callers decode only once.
     * Decoded rows go through groupSourceVersions before caching.
     */
    fun likes(): List<SongInfo> = cachedLikes ?: synchronized(this) {
        cachedLikes ?: groupSourceVersions(decodeSongs(prefs.getString(KEY_LIKES, null)))
            .also { cachedLikes = it }
    }
    /**
     * Returns false and writes nothing when no liked row is in original's source group. Otherwise
     * each such row is replaced by selected, which takes the row's alternatives through
     * withSourceAlternatives, and true is returned.
     */
    @Synchronized
    fun preferLikedSource(original: SongInfo, selected: SongInfo): Boolean {
        val current = likes()
        if (current.none { it.matchesSourceGroup(original) }) return false
        val updated = current.map {
            if (it.matchesSourceGroup(original)) selected.withSourceAlternatives(it) else it
        }
        prefs.edit().putString(KEY_LIKES, encodeSongs(updated)).apply()
        cachedLikes = updated
        return true
    }
    // Matches the key of any source version of a liked row.
    fun isLiked(key: String): Boolean = versionKeys(likes()).contains(key)

    @Synchronized
    fun addLike(song: SongInfo): Boolean {
        // A song whose key is already liked under any version is refused with false. Otherwise it
        // is prepended and the whole list passes through groupSourceVersions.
        if (isLiked(song.key())) return false
        val updated = groupSourceVersions(listOf(song) + likes())
        prefs.edit().putString(KEY_LIKES, encodeSongs(updated)).apply()
        cachedLikes = updated
        return true
    }
    /**
     * Returns the new liked state: true when the song was added at the front, false when its
     * source-group row was removed. Unlike addLike, the list is not regrouped after an add.
     */
    @Synchronized
    fun toggleLike(song: SongInfo): Boolean {
        val current = likes()
        // One heart states one musical intent. A matching alternative source is the same
        // liked work, not permission to like the fallback separately.
        val likedVersion = current.firstOrNull { it.matchesSourceGroup(song) }
        // Filtering by equality drops every row equal to the matched one, not only the first.
        val updated = if (likedVersion != null) current.filter { it != likedVersion } else listOf(song) + current
        prefs.edit().putString(KEY_LIKES, encodeSongs(updated)).apply()
        cachedLikes = updated
        return likedVersion == null
    }

    /**
     * Missing or undecodable data yields an empty SpokenFavorites() instead of an exception.
     */
    fun spokenFavorites(): SpokenFavorites = runCatching {
        json.decodeFromString(SpokenFavorites.serializer(), prefs.getString("spoken_favorites", "{}").orEmpty())
    }.getOrDefault(SpokenFavorites())
    fun saveSpokenFavorites(favorites: SpokenFavorites) {
        prefs.edit().putString("spoken_favorites", json.encodeToString(SpokenFavorites.serializer(), favorites)).apply()
    }

    // Liked albums are stored as complete collection objects.
    fun likedAlbums(): List<MusicCollection> = runCatching {
        json.decodeFromString(ListSerializer(MusicCollection.serializer()), prefs.getString("liked_albums", "[]").orEmpty())
    }.getOrDefault(emptyList())

    /**
     * Collections that are not albums are ignored: the current list comes back and nothing is
     * written. An album with the same source and id is removed, and an absent one is prepended;
     * the unchanged size tells the two cases apart. Liked albums have no cache, so every call
     * re-reads them.
     */
    @Synchronized
    fun toggleAlbumLike(album: MusicCollection): List<MusicCollection> {
        val current = likedAlbums()
        if (album.kind != CollectionKind.ALBUM) return current
        val filtered = current.filterNot { it.albumKey() == album.albumKey() }
        val updated = if (filtered.size == current.size) listOf(album) + current else filtered
        val editor = prefs.edit()
        editor.putString("liked_albums", json.encodeToString(ListSerializer(MusicCollection.serializer()), updated))
        editor.apply()
        return updated
    }
    
    fun playlists(): List<MusicPlaylist> = cachedPlaylists ?: synchronized(this) {
        cachedPlaylists ?: decodePlaylists(prefs.getString("playlists", null))
            .also { cachedPlaylists = it }
    }

    /**
     * Each playlist embeds its tracks as a JSON array, which toString() turns back into text for
     * decodeSongs. A missing tracks field becomes the text null, which decodeSongs cannot read as
     * an array, so that playlist gets no tracks. lastSyncedAt is stored as text and falls back to
     * 0 when missing or not a number.
     */
    private fun decodePlaylists(raw: String?): List<MusicPlaylist> {
        return runCatching {
            json.parseToJsonElement(raw ?: "[]").jsonArray.map { element ->
                val obj = element.jsonObject
                MusicPlaylist(
                    id = obj.stringValue("id")!!,
                    name = obj.stringValue("name")!!,
                    tracks = obj["tracks"].toString().let(::decodeSongs).let(::groupSourceVersions),
                    spotifyOwner = obj.stringValue("spotifyOwner"),
                    spotifyId = obj.stringValue("spotifyId"),
                    syncUrl = obj.stringValue("syncUrl"),
                    lastSyncedAt = obj.stringValue("lastSyncedAt")?.toLongOrNull() ?: 0L
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Null optional fields become JsonNull, which stringValue reads back as null. Tracks are
     * embedded as a parsed array rather than a quoted string, and lastSyncedAt is written as text
     * to match decodePlaylists.
     */
    private fun encodePlaylists(playlists: List<MusicPlaylist>): String = JsonArray(
        playlists.map { playlist ->
            buildJsonObject {
                put("id", JsonPrimitive(playlist.id))
                put("name", JsonPrimitive(playlist.name))
                put("spotifyOwner", JsonPrimitive(playlist.spotifyOwner))
                put("spotifyId", JsonPrimitive(playlist.spotifyId))
                put("syncUrl", JsonPrimitive(playlist.syncUrl))
                put("lastSyncedAt", JsonPrimitive(playlist.lastSyncedAt.toString()))
                put("tracks", json.parseToJsonElement(encodeSongs(playlist.tracks)))
            }
        }
    ).toString()

    /**
     * The given list is cached as it is, without the regrouping that decodePlaylists applies on a
     * later cold read.
     */
    @Synchronized
    fun savePlaylists(items: List<MusicPlaylist>) {
        prefs.edit().putString("playlists", encodePlaylists(items)).apply()
        cachedPlaylists = items
    }

    // Ties the stored library to one cloud account. When the account changes, the
    // previous owner's likes, playlists and liked albums are set aside and the new
    // account's saved copies are restored.
    @Synchronized
    internal fun captureCloudLibrary(account: String): CloudCapture {
        // Null when no account has claimed this library yet; the existing library is then adopted
        // without swapping.
        val storedOwner = prefs.getString("cloud_owner", null)
        // With no previous owner the existing library is adopted by this account.
        if (storedOwner != account) {
            val editor = prefs.edit().putString("cloud_owner", account)
            if (storedOwner != null) {
                // For likes, playlists and liked albums, the current value is saved under the old
                // owner's copy key and replaced by the new account's copy. putString with null
                // removes a key, so an account without a saved copy starts with that item empty.
                // For example, switching from A to B saves liked_tracks as
                // cloud_copy_A_liked_tracks and loads cloud_copy_B_liked_tracks.
                listOf(KEY_LIKES, "playlists", "liked_albums").forEach { key ->
                    editor.putString(
                        "cloud_copy_${storedOwner}_$key",
                        prefs.getString(key, null)
                    )
                    editor.putString(key, prefs.getString("cloud_copy_${account}_$key", null))
                }
                // Liked albums have no cache; the likes and playlists caches must be dropped so
                // the next reads decode the swapped-in values.
                cachedLikes = null
                cachedPlaylists = null
            }
            // apply() updates the in-memory preferences at once, so cloudItems() below already
            // reads the new owner's library.
            editor.apply()
        }
        // items is the current local library, which is handed back later as sent. baseline is the
        // last remote library applied for this account, or an empty object, and revision is its
        // stored number, or 0.
        return CloudCapture(
            items = cloudItems(),
            baseline = prefs.getString("cloud_baseline_$account", null)
                ?.let { json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap()),
            revision = prefs.getLong("cloud_revision_$account", 0L)
        )
    }

    /**
     * Puts the current likes, playlists and liked albums into the JSON form CloudLibrary compares
     * and merges, using encodeSongs for the track lists.
     */
    private fun cloudItems(): JsonObject = CloudLibrary.encode(
        likes(),
        playlists(),
        likedAlbums(),
        ::encodeSongs
    )

    @Synchronized
    internal fun applyCloudLibrary(
        account: String,
        sent: CloudCapture,
        remote: JsonObject,
        revision: Long
    ): Boolean {
        // Returns false without storing anything when another account has taken over since the
        // capture.
        if (prefs.getString("cloud_owner", null) != account) return false
        // Local edits made since the capture are reapplied on top of the remote library.
        val currentDevice = cloudItems()
        // changes(sent.items, currentDevice) holds what was edited locally after the capture.
        // Applying it on top of remote keeps those edits instead of letting the remote copy
        // overwrite them.
        val mergedItems = CloudLibrary.apply(
            remote,
            CloudLibrary.changes(sent.items, currentDevice)
        )
        // Compared before any write; when the merge changes nothing, the local lists are left as
        // they are.
        val changed = currentDevice != mergedItems
        val currentLikes = likes()
        val currentPlaylists = playlists()
        val currentAlbums = likedAlbums()
        // The remote library and revision become this account's new baseline whether or not the
        // merge changed anything.
        val editor = prefs.edit()
            .putString("cloud_baseline_$account", remote.toString())
            .putLong("cloud_revision_$account", revision)
        if (!changed) {
            editor.apply()
            return false
        }
        val nextLikes = applyCloudLibraryKeepLocal(CloudLibrary.likes(mergedItems, ::decodeSongs), currentLikes)

        val currentPlaylistsById = currentPlaylists.associateBy { it.id }
        // Playlists selected by userPlaylists() are replaced by the merged cloud playlists, while
        // all others stay local and come first. Each cloud playlist's tracks keep local details
        // from the local playlist with the same id, if there is one.
        val userPlaylistIds = userPlaylists(currentPlaylists).map { it.id }.toHashSet()
        val nextPlaylists = currentPlaylists.filterNot { it.id in userPlaylistIds } +
            CloudLibrary.playlists(mergedItems, currentPlaylists, ::decodeSongs).map { playlist ->
                playlist.copy(
                    tracks = applyCloudLibraryKeepLocal(
                        playlist.tracks,
                        currentPlaylistsById[playlist.id]?.tracks.orEmpty()
                    )
                )
            }

        val currentAlbumsByKey = currentAlbums.associateBy { it.albumKey() }
        // Albums follow the order of the merged cloud list, but an album already stored under the
        // same source and id is kept as its local object.
        val nextAlbums = CloudLibrary.albums(mergedItems)
            .map { album -> currentAlbumsByKey[album.albumKey()] ?: album }

        editor.putString(KEY_LIKES, encodeSongs(nextLikes))
        editor.putString("playlists", encodePlaylists(nextPlaylists))
        editor.putString(
            "liked_albums",
            json.encodeToString(ListSerializer(MusicCollection.serializer()), nextAlbums)
        )
        editor.apply()
        // Albums have no cache; the likes and playlists caches take the lists just written.
        cachedLikes = nextLikes
        cachedPlaylists = nextPlaylists
        return true
    }

    // Cloud rows keep this device's lyrics, cover and resolved download source.
    private fun applyCloudLibraryKeepLocal(cloud: List<SongInfo>, local: List<SongInfo>): List<SongInfo> {
        // Only cloud rows with a local row of the same key() change; all others pass through.
        // Local lyric, downloadUrl and downloadHeaders win even when null, while the cover falls
        // back to the cloud one. For example, a local row with a file: URL and no cover keeps its
        // file URL and takes the cloud cover.
        val localByIdentity = local.associateBy { it.key() }
        return cloud.map { song ->
            val stored = localByIdentity[song.key()] ?: return@map song
            song.copy(
                lyric = stored.lyric,
                coverUrl = stored.coverUrl ?: song.coverUrl,
                downloadUrl = stored.downloadUrl,
                downloadHeaders = stored.downloadHeaders
            )
        }
    }
    
    /**
     * Entries missing playlistId, name or url, or with no decodable tracks, are skipped, and JSON
     * that cannot be read at all gives an empty list. download is true only for the content true,
     * which is what the JSON boolean written by savePendingPlaylistTransfers reads as.
     */
    fun pendingPlaylistTransfers(): List<PendingPlaylistTransfer> {
        val raw = prefs.getString("pending_playlist_transfers", null) ?: return emptyList()
        return runCatching {
            json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                PendingPlaylistTransfer(
                    playlistId = obj.stringValue("playlistId") ?: return@mapNotNull null,
                    name = obj.stringValue("name") ?: return@mapNotNull null,
                    url = obj.stringValue("url") ?: return@mapNotNull null,
                    download = obj.stringValue("download") == "true",
                    tracks = decodeSongs(obj["tracks"]?.toString()).takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Overwrites every pending transfer with the given list; an empty list stores an empty array.
     */
    fun savePendingPlaylistTransfers(transfers: List<PendingPlaylistTransfer>) {
        val encoded = JsonArray(transfers.map { transfer ->
            buildJsonObject {
                put("playlistId", JsonPrimitive(transfer.playlistId))
                put("name", JsonPrimitive(transfer.name))
                put("url", JsonPrimitive(transfer.url))
                put("download", JsonPrimitive(transfer.download))
                put("tracks", json.parseToJsonElement(encodeSongs(transfer.tracks)))
            }
        }).toString()
        prefs.edit().putString("pending_playlist_transfers", encoded).apply()
    }

    /**
     * A stored name that is not a FeedTab makes valueOf throw, and the read falls back to WAVE.
     */
    val tab: FeedTab
        get() = runCatching { FeedTab.valueOf(prefs.getString(KEY_TAB, FeedTab.WAVE.name).orEmpty()) }
            .getOrDefault(FeedTab.WAVE)
    fun setTab(value: FeedTab) = prefs.edit().putString(KEY_TAB, value.name).apply()
        
    /**
     * Drops every downloads entry with this key, and in likes clears the file: location of rows
     * and nested versions that have the key. The new downloads list is a new instance, so
     * downloadLookup() rebuilds its index on next use.
     */
    @Synchronized
    fun removeDownload(key: String) {
        // Liked rows and their source versions drop the deleted file's location.
        fun detach(song: SongInfo): SongInfo {
            // Recurses first, so versions nested at any depth are detached too; rows with the key
            // but a non-file URL are kept.
            val versions = song.sourceVersions.map(::detach)
            val local = song.downloadUrl.orEmpty().startsWith("file:")
            return if (song.key() == key && local) {
                song.copy(
                    downloadUrl = null,
                    downloadHeaders = emptyMap(),
                    sourceVersions = versions
                )
            } else song.copy(sourceVersions = versions)
        }

        val updatedDownloads = decodeSongs(prefs.getString("downloaded_tracks", null)).filterNot { it.key() == key }
        val updatedLikes = likes().map(::detach)
        prefs.edit()
            .putString("downloaded_tracks", encodeSongs(updatedDownloads))
            .putString(KEY_LIKES, encodeSongs(updatedLikes))
            .apply()
        cachedDownloaded = updatedDownloads
        cachedLikes = updatedLikes
    }

    /**
     * Cached like likes(); the list instance also decides whether the current DownloadLookup is
     * still valid.
     */
    fun downloaded(): List<SongInfo> = cachedDownloaded ?: synchronized(this) {
        cachedDownloaded ?: decodeSongs(prefs.getString("downloaded_tracks", null))
            .also { cachedDownloaded = it }
    }

    // Saved path of exactly this key's download, without matching equivalent
    // recordings as `localFileFor` does.
    fun savedPathFor(key: String): String? = decodeSongs(prefs.getString("downloaded_tracks", null))
        .firstOrNull { it.key() == key }
        ?.downloadUrl
        ?.let { runCatching { URI(it) }.getOrNull() }
        ?.takeIf { it.scheme == "file" }
        ?.path
        
    /**
     * Turns a finished download into a downloads entry at the front. When addToLikes is true, the
     * download is also merged into likes.
     */
    @Synchronized
    fun saveDownload(song: SongInfo, path: String, addToLikes: Boolean = true) {
        // The downloaded copy points at the saved file by a file: URI.
        val local = song.copy(
            ext = File(path).extension,
            downloadUrl = File(path).toURI().toString(),
            protocol = "HTTP"
        )
        // A liked row that prefers a source of this recording takes the download as its
        // preferred copy when the keys match, otherwise as an extra source version.
        val currentLikes = likes()
        // Only a liked row that prefers its source and is in the same source group takes the
        // download in place. Otherwise the download is prepended as a new liked row and the list
        // is regrouped.
        val downloadedRow = currentLikes.firstOrNull {
            it.preferSource && it.matchesSourceGroup(local)
        }
        val updatedLikes = when {
            downloadedRow == null -> groupSourceVersions(listOf(local) + currentLikes)
            else -> currentLikes.map { row ->
                when {
                    row != downloadedRow -> row
                    // With the same key, the download becomes the row's main entry, keeping the
                    // row's alternatives and preferSource. With a different key, the row stays and
                    // the download replaces any version with its key at the end of sourceVersions,
                    // with no preference and no nested versions.
                    row.key() == local.key() -> local.withSourceAlternatives(row)
                        .copy(preferSource = true)
                    else -> row.copy(
                        sourceVersions = row.sourceVersions
                            .filterNot { it.key() == local.key() } + local.copy(preferSource = false, sourceVersions = emptyList())
                    )
                }
            }
        }
        // Read from preferences rather than the cache; an earlier entry with the song's key is
        // dropped, so a repeated download replaces the older one.
        val updatedDownloads = decodeSongs(prefs.getString("downloaded_tracks", null))
        val edit = prefs.edit()
        if (addToLikes) edit.putString(KEY_LIKES, encodeSongs(updatedLikes))
        val updatedDownloadsWithItem = listOf(local) + updatedDownloads.filterNot { it.key() == song.key() }
        edit.putString("downloaded_tracks", encodeSongs(updatedDownloadsWithItem)).apply()
        // A new list instance, so the next downloadLookup() rebuilds its index.
        cachedDownloaded = updatedDownloadsWithItem
        if (addToLikes) cachedLikes = updatedLikes
    }
    
    /**
     * Counts only a file: URI that parses and names an existing, non-empty file; anything else
     * gives null.
     */
    private fun existingFile(track: SongInfo): File? {
        val uri = track.downloadUrl?.takeIf { it.startsWith("file:") } ?: return null
        return runCatching { File(URI(uri)) }.getOrNull()?.takeIf { it.isFile && it.length() > 0 }
    }

    /**
     * Finds the file of the exact downloaded recording or, unless [exactVersion] is set
     * or the song is spoken audio, of an equivalent recording of the same song.
     */
    fun localFileFor(song: SongInfo, exactVersion: Boolean = false): File? {
        // The song's own stored location is used before the index is consulted.
        existingFile(song)?.let { return it }
        val index = downloadLookup()
        val exactIndexes = index.byKey[song.key()].orEmpty()
        // Spoken audio and exactVersion calls match only the exact key. Otherwise tracks with the
        // same recordingKey(songName, singers) are also candidates, except spoken ones.
        val canonicalIndexes = if (exactVersion || song.isSpokenAudio()) emptyList()
        else recordingKey(song.songName, song.singers)?.let { index.byRecording[it] }.orEmpty()
        // The indexes are merged and sorted, so the earliest position in the downloads list is
        // tried first, whether it matched exactly or as an equivalent. saveDownload prepends, so
        // that is the latest saved. For example, exact [3] plus equivalent [0, 3] gives [0, 3],
        // and position 0 wins if its file exists.
        return (exactIndexes + canonicalIndexes.filterNot { index.tracks[it].isSpokenAudio() })
            .distinct()
            .sorted()
            .firstNotNullOfOrNull { position -> existingFile(index.tracks[position]) }
    }

    /** Builds the download lookup ahead of use. */
    internal fun prepareDownloadLookup() { downloadLookup() }

    /**
     * The index is reused while its tracks are the same instance as downloaded(), so any write
     * that replaces the downloads cache forces a rebuild. The rebuild is locked and rechecked, so
     * one thread builds it.
     */
    private fun downloadLookup(): DownloadLookup {
        val source = downloaded()
        downloadLookup?.takeIf { it.tracks === source }?.let { return it }
        return synchronized(this) {
            val current = downloaded()
            downloadLookup?.takeIf { it.tracks === current }
                ?: DownloadLookup(current).also { downloadLookup = it }
        }
    }

    @Synchronized
    fun removeLike(key: String) {
        // Removes rows whose own key matches and also rows holding the key as a source version,
        // dropping such a row with all its other versions.
        val updated = likes().filterNot { it.key() == key || it.sourceVersions.any { version -> version.key() == key } }
        prefs.edit().putString(KEY_LIKES, encodeSongs(updated)).apply()
        cachedLikes = updated
    }
    
    // Search history is stored newline-separated.
    fun history(): List<String> = prefs.getString(KEY_HISTORY, "").orEmpty()
        .split('\n').map { it.trim() }.filter { it.isNotEmpty() }
 
    /**
     * Moves a repeated keyword to the front, matching without regard to case and keeping the new
     * spelling, and keeps the newest 12. For example, history [Rock, jazz] plus Jazz becomes
     * [Jazz, Rock].
     */
    fun pushHistory(keyword: String) {
        val clean = keyword.trim()
        if (clean.isEmpty()) return
        val next = (listOf(clean) + history().filterNot { it.equals(clean, true) }).take(MAX_HISTORY)
        prefs.edit().putString(KEY_HISTORY, next.joinToString("\n")).apply()
    }
    
    fun clearHistory() = prefs.edit().remove(KEY_HISTORY).apply()
    
    fun lastResults(): List<SongInfo> = decodeSongs(prefs.getString(KEY_RESULTS, null))
    
    fun saveResults(songs: List<SongInfo>) {
        // Only the first 60 songs are stored.
        prefs.edit().putString(KEY_RESULTS, encodeSongs(songs.take(MAX_RESULTS))).apply()
    }

    fun clearResults() = prefs.edit().remove(KEY_RESULTS).apply()

    // A resolved stream replaces the stored source of every matching track that is
    // not a downloaded file, keeping its grouped alternatives and source preference.
    @Synchronized
    fun updateStream(song: SongInfo) {
        // Each list is read from preferences and written back only if it contains the key. Rows
        // backed by a file: download are left alone, and the downloads list is not touched.
        val edit = prefs.edit()
        val targetKey = song.key()
        listOf(KEY_RESULTS, KEY_WAVE, KEY_LIKES, KEY_QUEUE).forEach { name ->
            val songs = decodeSongs(prefs.getString(name, null))
            if (songs.any { it.key() == targetKey }) {
                val updated = songs.map {
                    if (it.key() == targetKey && !(it.downloadUrl ?: "").startsWith("file:"))
                        song.withSourceAlternatives(it).copy(preferSource = it.preferSource)
                    else it
                }
                edit.putString(name, encodeSongs(updated))
                // The likes cache is cleared instead of replaced, so the next likes() decodes and
                // regroups the written list.
                if (name == KEY_LIKES) cachedLikes = null
            }
        }
        edit.apply()
    }

    // Paths of files saved on this device, newest first.
    fun savedFiles(): List<String> = decodeStringList(prefs.getString(KEY_SAVED_FILES, null))

    /**
     * Blank input is ignored. An existing identical path moves to the front, and at most 400 paths
     * are kept.
     */
    fun addSavedFile(path: String) {
        val clean = path.trim()
        if (clean.isEmpty()) return
        val next = (listOf(clean) + savedFiles().filterNot { it == clean }).take(MAX_SAVED_FILES)
        prefs.edit().putString(KEY_SAVED_FILES, encodeStringList(next)).apply()
    }

    fun removeSavedFile(path: String) {
        prefs.edit().putString(KEY_SAVED_FILES, encodeStringList(savedFiles().filterNot { it == path })).apply()
    }

    fun lastWave(): List<SongInfo> = decodeSongs(prefs.getString(KEY_WAVE, null))
     
    fun saveWave(songs: List<SongInfo>) {
        // Only the first 500 songs are stored.
        prefs.edit().putString(KEY_WAVE, encodeSongs(songs.take(MAX_WAVE))).apply()
    }
    
    // The whole queue is persisted, not only the current song, so playback can be
    // restored with its original sequence.
    data class PlaybackSnapshot(
        val queue: List<SongInfo>,
        val index: Int,
        val positionMs: Long,
        val history: List<SongInfo> = emptyList(),
        val shuffle: Boolean = false,
        val sourceTitle: String? = null
    )

    /**
     * Null when no queue is stored. The index is clamped into the queue, so a stored 9 with a
     * 5-song queue becomes 4.
     */
    fun playback(): PlaybackSnapshot? {
        val queue = decodeSongs(prefs.getString(KEY_QUEUE, null))
        if (queue.isEmpty()) return null
        return PlaybackSnapshot(
            queue = queue,
            index = prefs.getInt(KEY_QUEUE_INDEX, 0).coerceIn(0, queue.lastIndex),
            positionMs = prefs.getLong(KEY_POSITION, 0L),
            history = decodeSongs(prefs.getString(KEY_HISTORY_SONGS, null)),
            shuffle = prefs.getBoolean(KEY_SHUFFLE, false),
            sourceTitle = prefs.getString("playback_source_title", null)
        )
    }

    fun savePlayback(
        queue: List<SongInfo>,
        index: Int,
        positionMs: Long,
        history: List<SongInfo> = emptyList(),
        shuffle: Boolean = false,
        sourceTitle: String? = null
    ) {
        // An empty queue clears every playback key instead. Play history is capped at 60 songs, a
        // negative index or position is stored as 0, and a null sourceTitle removes its key.
        if (queue.isEmpty()) return clearPlayback()
        prefs.edit()
            .putString(KEY_QUEUE, encodeSongs(queue))
            .putString(KEY_HISTORY_SONGS, encodeSongs(history.take(60)))
            .putInt(KEY_QUEUE_INDEX, index.coerceAtLeast(0))
            .putLong(KEY_POSITION, positionMs.coerceAtLeast(0L))
            .putBoolean(KEY_SHUFFLE, shuffle)
            .putString("playback_source_title", sourceTitle)
            .apply()
    }

    /**
     * Writes only the index and position, so frequent position saves don't re-encode the queue.
     */
    fun savePlaybackCursor(index: Int, positionMs: Long) {
        prefs.edit()
            .putInt(KEY_QUEUE_INDEX, index.coerceAtLeast(0))
            .putLong(KEY_POSITION, positionMs.coerceAtLeast(0L))
            .apply()
    }

    fun clearPlayback() {
        prefs.edit()
            .remove(KEY_QUEUE)
            .remove(KEY_QUEUE_INDEX)
            .remove(KEY_POSITION)
            .remove(KEY_HISTORY_SONGS)
            .remove(KEY_SHUFFLE)
            .remove("playback_source_title")
            .apply()
    }

    /**
     * The literal NULL is skipped, matching toggleFollowArtist's refusal to store it.
     */
    fun followedArtists(): List<String> = prefs.getString(KEY_ARTISTS, "")
        .orEmpty().split('\n').map { it.trim() }
        .filter { it.isNotEmpty() && it != "NULL" }

    fun isFollowing(artist: String): Boolean {
        val target = artist.trim()
        return followedArtists().any { it.equals(target, ignoreCase = true) }
    }

    fun dislikedArtists(): Set<String> = prefs.getStringSet("disliked_artists", emptySet()).orEmpty().toSet()

    // A dislike is an explicit negative signal, so it overrides any follow it replaces.
    @Synchronized
    fun toggleArtistDislike(artist: String): Set<String> {
        // Comparison ignores case: if any spelling is disliked, every such spelling is removed,
        // and otherwise the artist is added as given. Adding a dislike also removes every follow
        // with that name. For example, disliking Muse while the set holds muse removes muse and
        // leaves follows unchanged.
        val current = dislikedArtists()
        val without = current.filterNotTo(mutableSetOf()) { it.equals(artist, ignoreCase = true) }
        val result = if (without.size != current.size) without else current + artist
        prefs.edit().apply {
            putStringSet("disliked_artists", result)
            if (result.size > current.size) {
                putString(KEY_ARTISTS, followedArtists().filterNot { it.equals(artist, ignoreCase = true) }.joinToString("\n"))
            }
        }.apply()
        return result
    }

    // Returns the new following state.
    @Synchronized
    fun toggleFollowArtist(artist: String): Boolean {
        val clean = artist.trim()
        // Blank or NULL names change nothing and report false. Following prepends the name, keeps
        // the newest 60 and removes the artist from dislikes; unfollowing removes every match that
        // ignores case.
        if (clean.isEmpty() || clean == "NULL") return false
        val current = followedArtists()
        val followed = current.any { it.equals(clean, ignoreCase = true) }
        val next = if (followed) current.filterNot { it.equals(clean, ignoreCase = true) } else listOf(clean) + current
        val edit = prefs.edit()
        edit.putString(KEY_ARTISTS, next.take(MAX_ARTISTS).joinToString("\n"))
        if (!followed) {
            edit.putStringSet(
                "disliked_artists",
                dislikedArtists().filterNot { it.equals(clean, ignoreCase = true) }.toSet()
            )
        }
        edit.apply()
        return !followed
    }

    /**
     * Nested source versions are encoded recursively as arrays. preferSource and the
     * youtubeMusicVideo flag are written only when true, and no other rawData entry is kept. Nulls
     * become JsonNull, numbers stay JSON numbers and headers become an object of strings.
     */
    internal fun encodeSongs(songs: List<SongInfo>): String = JsonArray(songs.map { song ->
        buildJsonObject {
            if (song.sourceVersions.isNotEmpty()) {
                put("sourceVersions", json.parseToJsonElement(encodeSongs(song.sourceVersions)))
            }
            if (song.preferSource) put("preferSource", JsonPrimitive(true))
            if (song.rawData["youtubeMusicVideo"] == true) {
                put("youtubeMusicVideo", JsonPrimitive(true))
            }
            put("source", JsonPrimitive(song.source))
            put("identifier", JsonPrimitive(song.identifier))
            put("songName", JsonPrimitive(song.songName))
            put("singers", JsonPrimitive(song.singers))
            put("album", JsonPrimitive(song.album))
            put("ext", JsonPrimitive(song.ext))
            put("fileSize", JsonPrimitive(song.fileSize))
            put("fileSizeBytes", JsonPrimitive(song.fileSizeBytes))
            put("duration", JsonPrimitive(song.duration))
            put("durationSeconds", JsonPrimitive(song.durationSeconds))
            put("coverUrl", JsonPrimitive(song.coverUrl))
            put("downloadUrl", JsonPrimitive(song.downloadUrl))
            put("protocol", JsonPrimitive(song.protocol))
            put("lyric", JsonPrimitive(song.lyric))
            put("genre", JsonPrimitive(song.genre))
            put("tags", JsonPrimitive(song.tags))
            put("description", JsonPrimitive(song.description))
            put("downloadHeaders", buildJsonObject {
                song.downloadHeaders.forEach { (key, value) -> put(key, JsonPrimitive(value)) }
            })
        }
    }).toString()

    /**
     * Blank or unparseable input gives an empty list, and entries that are not objects are
     * skipped. Values are read as text, so numbers written by encodeSongs parse back through
     * toLongOrNull. Missing fields get the defaults below, such as protocol HTTP and an empty
     * source.
     */
    internal fun decodeSongs(raw: String?): List<SongInfo> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                SongInfo(
                    source = obj.stringValue("source").orEmpty(),
                    songName = obj.stringValue("songName"),
                    singers = obj.stringValue("singers"),
                    album = obj.stringValue("album"),
                    ext = obj.stringValue("ext"),
                    fileSize = obj.stringValue("fileSize") ?: "NULL",
                    fileSizeBytes = obj.stringValue("fileSizeBytes")?.toLongOrNull() ?: 0L,
                    duration = obj.stringValue("duration") ?: "-:-:-",
                    durationSeconds = obj.stringValue("durationSeconds")?.toLongOrNull() ?: 0L,
                    coverUrl = obj.stringValue("coverUrl"),
                    downloadUrl = obj.stringValue("downloadUrl"),
                    protocol = obj.stringValue("protocol") ?: "HTTP",
                    lyric = obj.stringValue("lyric"),
                    genre = obj.stringValue("genre"),
                    tags = obj.stringValue("tags"),
                    description = obj.stringValue("description"),
                    downloadHeaders = (obj["downloadHeaders"] as? JsonObject)
                        ?.mapValues { (_, value) -> value.jsonPrimitive.content }
                        .orEmpty(),
                    identifier = obj.stringValue("identifier"),
                    rawData = if (obj.stringValue("youtubeMusicVideo") == "true") {
                        mapOf("youtubeMusicVideo" to true)
                    } else emptyMap(),
                    preferSource = obj.stringValue("preferSource") == "true",
                    sourceVersions = decodeSongs(obj["sourceVersions"]?.toString())
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Gives null for a missing field or for a non-primitive value, because the jsonPrimitive cast
     * throws and is caught. JsonNull's content is the text null, which the takeIf also turns into
     * null, and a stored string "null" is dropped the same way.
     */
    private fun JsonObject.stringValue(name: String): String? = runCatching {
        this[name]?.jsonPrimitive?.content
    }.getOrNull()?.takeIf { it != "null" }

    private fun encodeStringList(items: List<String>): String =
        json.encodeToString(ListSerializer(String.serializer()), items)

    private fun decodeStringList(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        // Blank or undecodable input gives an empty list.
        return runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }
    
    private companion object {
        const val KEY_KEYWORD = "last_keyword"
        const val KEY_SOURCES = "active_sources"
        const val KEY_LIKES = "liked_tracks"
        const val KEY_SAVED_FILES = "saved_files"
        const val KEY_RESULTS = "last_results"
        const val KEY_HISTORY = "search_history"
        const val KEY_WAVE = "last_wave"
        const val KEY_TAB = "feed_tab"
        const val KEY_QUEUE = "playback_queue"
        const val KEY_QUEUE_INDEX = "playback_index"
        const val KEY_POSITION = "playback_position"
        const val KEY_HISTORY_SONGS = "played_history"
        const val KEY_SHUFFLE = "playback_shuffle"
        const val KEY_ARTISTS = "followed_artists"
        /**
         * Caps on stored lists: results, wave, search history, saved files and followed artists.
         */
        const val MAX_RESULTS = 60
        const val MAX_WAVE = 500
        const val MAX_HISTORY = 12
        const val MAX_SAVED_FILES = 400
        const val MAX_ARTISTS = 60
    }

    /**
     * Maps each download key, and each recordingKey of name and singers, to ascending positions in
     * tracks. A track with no recordingKey is indexed only by key. tracks is the exact list it was
     * built from, which downloadLookup() compares by identity.
     */
    private class DownloadLookup(val tracks: List<SongInfo>) {
        val byKey = HashMap<String, MutableList<Int>>()
        val byRecording = HashMap<Pair<String, String>, MutableList<Int>>()

        init {
            tracks.forEachIndexed { index, track ->
                byKey.getOrPut(track.key()) { mutableListOf() }.add(index)
                recordingKey(track.songName, track.singers)?.let {
                    byRecording.getOrPut(it) { mutableListOf() }.add(index)
                }
            }
        }
    }
}
