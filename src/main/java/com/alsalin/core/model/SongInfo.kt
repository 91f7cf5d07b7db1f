/*
 * Holds the metadata and download details of one track, or of a multi-part item through its
 * episodes list, plus helpers that judge download readiness, compare sizes, choose a save path
 * that does not collide and format durations. An item with episodes counts as downloadable only
 * when every episode does. Save paths go through PathUtils for sanitizing and joining. update
 * changes only a subset of fields, so fields such as source, headers and cookies carry over
 * unchanged.
 */
package com.alsalin.core.model

import java.io.File

/**
 * fileSize and duration default to display placeholders, and chunkSize defaults to 1 shl 20, which
 * is 1048576 bytes.
 */
data class SongInfo(
    val rawData: Map<String, Any> = emptyMap(),
    val source: String = "",
    val rootSource: String? = null,
    val songName: String? = null,
    val singers: String? = null,
    val album: String? = null,
    val ext: String? = null,
    val fileSizeBytes: Long = 0,
    val fileSize: String = "NULL",
    val durationSeconds: Long = 0,
    val duration: String = "-:-:-",
    val bitrate: Int? = null,
    val codec: String? = null,
    val sampleRate: Int? = null,
    val channels: Int? = null,
    val genre: String? = null,
    val tags: String? = null,
    val description: String? = null,
    val lyric: String? = null,
    val coverUrl: String? = null,
    val episodes: List<SongInfo> = emptyList(),
    val downloadUrl: String? = null,
    val downloadUrlStatus: DownloadUrlStatus = DownloadUrlStatus(),
    val downloadHeaders: Map<String, String> = emptyMap(),
    val downloadCookies: Map<String, String> = emptyMap(),
    val chunkSize: Int = 1 shl 20,
    val protocol: String = "HTTP",
    val identifier: String? = null,
    val workDir: String = ".",
    val preferSource: Boolean = false,
    val sourceVersions: List<SongInfo> = emptyList(),
) {
    val hasValidDownloadUrl: Boolean
        get() = if (episodes.isNotEmpty()) {
            // Recurses into each episode, so nested episode lists must all be valid too.
            episodes.all { it.hasValidDownloadUrl }
        } else {
            // An empty episodes list falls through to this check on the item's own URL; the "http"
            // prefix also admits https.
            !downloadUrl.isNullOrBlank() && downloadUrl.startsWith("http") && downloadUrlStatus.ok
        }

    fun largerThan(other: SongInfo): Boolean {
        // Text such as "12.5 MB" becomes 12.5. Unparsable text, including the default "NULL",
        // becomes 0.0, so two such items compare as not larger.
        val mine = fileSize.removeSuffix("MB").trim().toDoubleOrNull() ?: 0.0
        val theirs = other.fileSize.removeSuffix("MB").trim().toDoubleOrNull() ?: 0.0
        return (mine) > (theirs)
    }

    /**
     * The existence check is a parameter; by default it asks the filesystem.
     */
    fun resolveSavePath(exists: (String) -> Boolean = { File(it).exists() }): String {
        val name = PathUtils.sanitizeFileName(songName ?: "NULL")
        val id = PathUtils.sanitizeFileName(identifier ?: "NULL")
        val rawExt = (ext ?: "").removePrefix(".")
        fun base(counter: Int?): String {
            val suffix = if (counter != null) " ($counter)" else ""
            // For name "Song", identifier "42" and ext ".mp3", this gives "Song - 42.mp3", then
            // "Song - 42 (1).mp3".
            return if (rawExt.isEmpty()) "$name - $id$suffix" else "$name - $id$suffix.$rawExt"
        }
        var candidate = PathUtils.join(workDir, base(null))
        var counter = 1
        // Keeps raising the counter from 1 until a free name turns up.
        while (exists(candidate)) {
            candidate = PathUtils.join(workDir, base(counter))
            counter += 1
        }
        return candidate
    }

    fun update(
        rawData: Map<String, Any> = this.rawData,
        songName: String? = this.songName,
        singers: String? = this.singers,
        album: String? = this.album,
        ext: String? = this.ext,
        fileSizeBytes: Long = this.fileSizeBytes,
        fileSize: String = this.fileSize,
        durationSeconds: Long = this.durationSeconds,
        duration: String = this.duration,
        lyric: String? = this.lyric,
        coverUrl: String? = this.coverUrl,
        downloadUrl: String? = this.downloadUrl,
        downloadUrlStatus: DownloadUrlStatus = this.downloadUrlStatus,
        identifier: String? = this.identifier,
        workDir: String = this.workDir,
        protocol: String = this.protocol,
        episodes: List<SongInfo> = this.episodes,
    ): SongInfo = copy(
        rawData = rawData,
        songName = songName,
        singers = singers,
        album = album,
        ext = ext,
        fileSizeBytes = fileSizeBytes,
        fileSize = fileSize,
        durationSeconds = durationSeconds,
        duration = duration,
        lyric = lyric,
        coverUrl = coverUrl,
        downloadUrl = downloadUrl,
        downloadUrlStatus = downloadUrlStatus,
        identifier = identifier,
        workDir = workDir,
        protocol = protocol,
        episodes = episodes,
    )

    companion object {
        fun formatDuration(seconds: Long): String {
            // Zero or a negative count gives the same placeholder as the default duration.
            if (seconds <= 0) return "-:-:-"
            val h = seconds / 3600
            val m = (seconds % 3600) / 60
            val s = seconds % 60
            // 3725 seconds gives "01:02:05"; hours are not capped at two digits.
            return "%02d:%02d:%02d".format(h, m, s)
        }
    }
}
