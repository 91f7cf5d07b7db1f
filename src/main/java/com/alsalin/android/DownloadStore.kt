/*
 * Keeps an index of downloaded tracks as a JSON array string in private SharedPreferences,
 * alongside the storage limit and switches for covers, lyrics and clips. Every query re-parses the
 * index through entries(), which drops records whose files are gone, so sizes and sums follow what
 * is on disk. Mutating methods are synchronized; each reads the current list, deletes files where
 * needed, then rewrites the whole array through write(). A limit of zero or less means unlimited,
 * which availableBytes, canFit and attachMissingCover all check.
 */
package com.alsalin.android

import android.content.Context
import android.content.SharedPreferences
import com.alsalin.core.model.SongInfo
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DownloadStore(context: Context) {
    private val prefs = context.getSharedPreferences("alsalin_downloads", Context.MODE_PRIVATE)

    val limitBytes: Long
        get() = prefs.getLong(KEY_LIMIT, DEFAULT_LIMIT)
    /**
     * Negative values are stored as 0, which the unlimited property reads as no limit.
     */
    fun setLimitBytes(value: Long) { prefs.edit().putLong(KEY_LIMIT, value.coerceAtLeast(0L)).apply() }

    val downloadCovers: Boolean
        get() = prefs.getBoolean(KEY_COVERS, true)
    fun setDownloadCovers(value: Boolean) { prefs.edit().putBoolean(KEY_COVERS, value).apply() }

    val downloadLyrics: Boolean
        get() = prefs.getBoolean(KEY_LYRICS, true)
    fun setDownloadLyrics(value: Boolean) { prefs.edit().putBoolean(KEY_LYRICS, value).apply() }

    val downloadClips: Boolean
        get() = prefs.getBoolean(KEY_CLIPS, false)
    fun setDownloadClips(value: Boolean) { prefs.edit().putBoolean(KEY_CLIPS, value).apply() }

    // Entries whose audio file is gone or empty are skipped; a broken index yields an empty list.
    fun entries(): List<DownloadEntry> = runCatching {
        val result = mutableListOf<DownloadEntry>()
        // A missing index parses as an empty array; any parse failure falls through to
        // getOrDefault.
        val array = JSONArray(prefs.getString(KEY_INDEX, "[]"))
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val path = item.optString("path").takeIf { it.isNotBlank() } ?: continue
            // Only the audio file decides whether a record survives; missing extras just become
            // null.
            val audio = File(path).takeIf { it.isFile && it.length() > 0L } ?: continue
            // A cover or lyrics file may be empty and still count, while a clip must have content.
            val cover = item.optString("cover").takeIf { it.isNotBlank() }
                ?.let(::File)?.takeIf { it.isFile }
            val lyrics = item.optString("lyrics").takeIf { it.isNotBlank() }
                ?.let(::File)?.takeIf { it.isFile }
            val clip = item.optString("clip").takeIf { it.isNotBlank() }
                ?.let(::File)?.takeIf { it.isFile && it.length() > 0L }
            // Sizes come from the files, not the index; a stored "null" or empty remoteCover reads
            // back as null.
            result += DownloadEntry(
                item.optString("key"),
                path,
                audio.length(),
                cover?.absolutePath,
                cover?.length() ?: 0L,
                lyrics?.absolutePath,
                lyrics?.length() ?: 0L,
                clip?.absolutePath,
                clip?.length() ?: 0L,
                item.optLong("at"),
                item.optString("title"),
                item.optString("artist"),
                item.optString("remoteCover").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        result
    }.getOrDefault(emptyList())

    /**
     * Returns the first match in stored order, which is newest first because add prepends.
     */
    fun entryFor(song: SongInfo): DownloadEntry? = entries().firstOrNull {
        it.key == key(song) ||
            sameRecording(it.title, it.artist, song.songName, song.singers)
    }

    fun entryForPath(path: String): DownloadEntry? = entries().firstOrNull { it.path == path }

    fun usedBytes(): Long = entries().sumOf { it.totalBytes }

    fun audioBytes(): Long = entries().sumOf { it.bytes }

    fun coverBytes(): Long = entries().sumOf { it.coverBytes }

    val unlimited: Boolean get() = limitBytes <= 0L

    /**
     * With a limit of 1024 MB and 1100 MB used, this gives 0, not a negative number.
     */
    fun availableBytes(): Long? = if (unlimited) null else (limitBytes - usedBytes()).coerceAtLeast(0L)

    fun canFit(estimatedBytes: Long): Boolean {
        if (unlimited) return true
        // Negative estimates count as 0, so they can never make room.
        return usedBytes() + estimatedBytes.coerceAtLeast(0L) <= limitBytes
    }

    @Synchronized
    fun add(entry: DownloadEntry) {
        // Any record sharing the key or the path is replaced, so neither duplicates.
        val current = entries().filterNot { it.key == entry.key || it.path == entry.path }
        // The new entry goes first; past 5000 records, the oldest at the tail are dropped from the
        // index.
        write((listOf(entry) + current).take(MAX_ENTRIES))
    }

    @Synchronized
    fun attachMissingCover(
        key: String,
        audioPath: String,
        cover: File,
        remoteCover: String?,
    ): Boolean {
        val current = entries()
        // Both key and path must match, so a stale path for the same key is rejected.
        val target = current.firstOrNull { it.key == key && it.path == audioPath } ?: return false
        if (target.coverPath != null || !downloadCovers) return false
        val bytes = cover.length().takeIf { it > 0L } ?: return false
        // Example: limit 1000 MB, 990 MB used and a 20 MB cover gives false, and nothing is
        // written.
        if (!unlimited && current.sumOf { it.totalBytes } + bytes > limitBytes) return false
        write(
            current.map {
                // A null remoteCover keeps the value already stored.
                if (it.key == key) it.copy(
                    coverPath = cover.absolutePath,
                    coverBytes = bytes,
                    remoteCover = remoteCover ?: it.remoteCover,
                ) else it
            },
        )
        return true
    }

    @Synchronized
    fun remove(key: String): Long {
        // An unknown key frees nothing and leaves the index untouched.
        val entry = entries().firstOrNull { it.key == key } ?: return 0L
        var freed = 0L
        // Sizes are summed only for files that still exist, before they are deleted.
        listOfNotNull(entry.path, entry.coverPath, entry.lyricsPath, entry.clipPath).forEach { path ->
            File(path).takeIf { it.isFile }?.let {
                freed += it.length()
                it.delete()
            }
        }
        // entries() is read after the audio was deleted, so it already omits this record; the key
        // filter drops it as well.
        write(entries().filterNot { it.key == key })
        return freed
    }

    fun removeByPath(path: String): Long {
        // The path lookup and the removal take the lock separately, one after the other.
        val key = entries().firstOrNull { it.path == path }?.key ?: return 0L
        return remove(key)
    }

    @Synchronized
    fun clearCoversStorage(): Long {
        var freed = 0L
        // Every record is kept; only its cover fields are cleared.
        val updated = entries().map { entry ->
            entry.coverPath?.let {
                File(it).takeIf(File::isFile)?.let { file ->
                    freed += file.length()
                    file.delete()
                }
            }
            entry.copy(coverPath = null, coverBytes = 0L)
        }
        write(updated)
        return freed
    }

    @Synchronized
    fun clearAllDownloads(): Long {
        var freed = 0L
        entries().forEach { entry ->
            listOfNotNull(entry.path, entry.coverPath, entry.lyricsPath, entry.clipPath).forEach { path ->
                File(path).takeIf(File::isFile)?.let { freed += it.length(); it.delete() }
            }
        }
        write(emptyList())
        return freed
    }

    /**
     * The whole list is rewritten; null paths become empty strings, which entries() reads back as
     * absent.
     */
    private fun write(items: List<DownloadEntry>) {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject()
                    .put("key", it.key)
                    .put("path", it.path)
                    .put("cover", it.coverPath ?: "")
                    .put("lyrics", it.lyricsPath ?: "")
                    .put("clip", it.clipPath ?: "")
                    .put("at", it.at)
                    .put("title", it.title)
                    .put("artist", it.artist)
                    .put("remoteCover", it.remoteCover ?: ""),
            )
        }
        // apply updates the in-memory prefs at once, so a later entries() sees this write.
        prefs.edit().putString(KEY_INDEX, array.toString()).apply()
    }

    companion object {
        const val MB: Long = 1024L * 1024L
        const val DEFAULT_LIMIT: Long = 1024L * MB
        /**
         * The trailing 0 is the unlimited option.
         */
        val LIMITS = listOf(500 * MB, 1024 * MB, 2048 * MB, 3072 * MB, 4096 * MB, 0L)
        private const val MAX_ENTRIES = 5000
        private const val KEY_LIMIT = "download_limit_bytes"
        private const val KEY_COVERS = "download_covers"
        private const val KEY_LYRICS = "download_lyrics"
        private const val KEY_CLIPS = "download_clips"
        private const val KEY_INDEX = "download_index"

        /**
         * Whole units by integer division: 2048 MB gives "2 ГБ", and 1536 MB gives "1 ГБ".
         */
        fun label(bytes: Long): String = when {
            bytes <= 0L -> "Без ограничений"
            bytes >= 1024L * MB -> "${bytes / (1024L * MB)} ГБ"
            else -> "${bytes / MB} МБ"
        }

        /**
         * Example: 512 bytes gives "1 КБ" through coerceAtLeast, and 1.5 GB gives "1.50 ГБ".
         */
        fun sizeLabel(bytes: Long): String = when {
            bytes <= 0L -> "0 МБ"
            bytes >= 1024L * MB -> String.format(java.util.Locale.ROOT, "%.2f ГБ", bytes / (1024.0 * MB))
            bytes < MB -> "${(bytes / 1024L).coerceAtLeast(1L)} КБ"
            else -> String.format(java.util.Locale.ROOT, "%.1f МБ", bytes / MB.toDouble())
        }
    }
}
