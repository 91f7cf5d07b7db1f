package com.alsalin.core.source

import com.alsalin.core.model.SongInfo
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Tells from a stream URL whether it is a short low-rate MP3 clip (a catalogue preview or
 * sample) rather than the full recording, whose length and seek range are the real track's.
 */
internal object SeekVerifier {
    private val CLIP_MARKERS = listOf("preview", "sample")

    /** True for an MP3 URL whose host or path names it a preview or a sample. */
    fun looksLikeMp3LowRate(url: String?): Boolean {
        val parsed = url?.toHttpUrlOrNull() ?: return false
        val path = parsed.encodedPath.lowercase()
        if (!path.endsWith(".mp3")) return false
        val host = parsed.host.lowercase()
        return CLIP_MARKERS.any { it in host || it in path }
    }
}

/**
 * True when [song]'s stream is only a preview clip of the recording, not the whole track: its
 * source marked it so (`rawData["preview"] = true`) or its URL looks like a preview MP3.
 */
fun isPreviewRecording(song: SongInfo): Boolean =
    song.rawData["preview"] == true || SeekVerifier.looksLikeMp3LowRate(song.downloadUrl)
