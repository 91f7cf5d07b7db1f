/*
 * Builds the browse tree a car head unit shows and turns a tapped track id back into a playback
 * queue. Ids are slash paths made of a fixed folder, then a container, then a Uri-encoded track
 * key, so children, findItem and selection all split and rebuild the same paths. Each listing is
 * computed fresh from LibraryStore on every call.
 */
package com.alsalin.android

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.alsalin.core.model.SongInfo

/** Android Auto/Automotive browse tree over the user's existing phone library. */
class CarMediaLibrary(private val library: LibraryStore) {
    /**
     * Queue for a tapped track: the container's full, uncapped track list, the track's position in
     * it, the container title, and whether it came from a book or podcast.
     */
    data class Selection(
        val songs: List<SongInfo>,
        val index: Int,
        val title: String,
        val spoken: Boolean,
    )

    fun root(): MediaItem = item(ROOT, "XXW Music", folder = true)

    /**
     * Any parent that is not a fixed folder is treated as a track container, and unknown ids yield
     * an empty list because tracks returns null. Track ids append the encoded key to the parent,
     * as in likes/<key>.
     */
    suspend fun children(parent: String): List<MediaItem> = when (parent) {
        ROOT -> listOf(
            folder(WAVE, "Волна"),
            folder(MUSIC, "Коллекция"),
            folder(BOOKS, "Книги"),
            folder(PODCASTS, "Подкасты"),
        )
        WAVE -> listOf(
            item(RESUME, "Продолжить прослушивание"),
            item(PLAY_WAVE, "Включить волну"),
        )
        MUSIC -> listOf(
            folder(LIKES, "Мне нравится"),
            folder(PLAYLISTS, "Плейлисты"),
            folder(DOWNLOADS, "Скачанное"),
        )
        PLAYLISTS -> library.playlists().take(MAX_ITEMS)
            .map { folder("$PLAYLISTS/${Uri.encode(it.id)}", it.name) }
        BOOKS -> library.spokenFavorites().books.take(MAX_ITEMS)
            .map { folder("$BOOKS/${Uri.encode(it.id)}", it.title, it.author, it.coverUrl) }
        PODCASTS -> library.spokenFavorites().podcasts.take(MAX_ITEMS)
            .map { folder("$PODCASTS/${Uri.encode(it.feedUrl)}", it.title, it.author, it.artwork) }
        else -> tracks(parent)?.first.orEmpty().take(MAX_ITEMS).map { song ->
            item("$parent/${Uri.encode(key(song))}", song.songName ?: "Трек", song.singers, song.coverUrl)
        }
    }

    /**
     * Rebuilds the parent's children and matches the id, so every lookup re-runs the library
     * queries.
     */
    suspend fun findItem(id: String): MediaItem? {
        // LIKES, PLAYLISTS and DOWNLOADS have no slash but sit under MUSIC, while other slash-free
        // ids fall back to ROOT. For playlists/a/b the parent is playlists/a.
        val parent = when (id) {
            LIKES, PLAYLISTS, DOWNLOADS -> MUSIC
            else -> id.substringBeforeLast('/', ROOT)
        }
        return children(parent).firstOrNull { it.mediaId == id }
    }

    suspend fun selection(id: String): Selection? {
        // An id with no slash gives an empty parent, which tracks rejects, so the result is null.
        val parent = id.substringBeforeLast('/', "")
        val target = Uri.decode(id.substringAfterLast('/'))
        val (songs, title) = tracks(parent) ?: return null
        val index = songs.indexOfFirst { key(it) == target }
        if (index < 0) return null
        return Selection(songs, index, title, parent.startsWith("$BOOKS/") || parent.startsWith("$PODCASTS/"))
    }

    private suspend fun tracks(parent: String): Pair<List<SongInfo>, String>? = when {
        parent == LIKES -> playable(library.likes()) to "Мне нравится"
        // Downloads keep only songs that still have a local file and bypass playable's filter and
        // deduplication.
        parent == DOWNLOADS -> library.downloaded().filter { library.localFileFor(it) != null } to "Скачанное"
        parent.startsWith("$PLAYLISTS/") -> {
            // Uri.encode escapes any slash inside the id, so splitting at the first slash recovers
            // the whole playlist id.
            val id = Uri.decode(parent.substringAfter('/'))
            library.playlists().firstOrNull { it.id == id }?.let { playable(it.tracks) to it.name }
        }
        parent.startsWith("$BOOKS/") -> {
            val id = Uri.decode(parent.substringAfter('/'))
            library.spokenFavorites().books.firstOrNull { it.id == id }?.let {
                ArchiveAudiobooks.open(it.id).chapters to it.title
            }
        }
        parent.startsWith("$PODCASTS/") -> {
            val url = Uri.decode(parent.substringAfter('/'))
            library.spokenFavorites().podcasts.firstOrNull { it.feedUrl == url }?.let {
                PodcastIndex.episodes(it) to it.title
            }
        }
        else -> null
    }

    /**
     * Deduplicating by key lets selection's indexOfFirst land on the row that was shown. A song is
     * then kept if its source is listed and is not YouTubeMusicClient, if it is spoken audio, or
     * if a local file exists.
     */
    private fun playable(songs: List<SongInfo>): List<SongInfo> = songs.distinctBy(::key).filter {
        (it.source in ALL_SOURCES && it.source != "YouTubeMusicClient") ||
            it.isSpokenAudio() ||
            library.localFileFor(it) != null
    }

    private fun folder(id: String, title: String, subtitle: String? = null, art: String? = null) =
        item(id, title, subtitle, art, folder = true)

    private fun item(
        id: String,
        title: String,
        subtitle: String? = null,
        art: String? = null,
        folder: Boolean = false,
    ): MediaItem = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(subtitle)
                .setArtworkUri(art?.let { Uri.parse(it) })
                .setIsBrowsable(folder)
                .setIsPlayable(!folder)
                .build()
        )
        .build()

    companion object {
        const val ROOT = "root"
        private const val WAVE = "wave"
        private const val MUSIC = "music"
        private const val BOOKS = "books"
        private const val PODCASTS = "podcasts"
        private const val LIKES = "likes"
        private const val PLAYLISTS = "playlists"
        private const val DOWNLOADS = "downloads"
        // The wave/ prefix makes findItem resolve these items under the WAVE folder.
        const val RESUME = "wave/resume"
        const val PLAY_WAVE = "wave/play"
        // Caps browse lists only, while selection queues the full list.
        private const val MAX_ITEMS = 100
    }
}
