/*
 * Turns an HLS playlist response into the ordered list of resource URLs to fetch and the extension
 * of the joined file. resolve reads the body and follows master playlists through the caller's get
 * function, using bestVariant to pick each hop. When it reaches a media playlist, parseMedia
 * collects the URLs. Relative URIs are resolved against the URL of the response that carried the
 * current text, so that base changes with every hop. Bad, empty, nested-too-deep or encrypted
 * playlists end in an IOException.
 */
package com.alsalin.core.net

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.Response

/**
 * An HLS media playlist flattened to the URLs to fetch in order (the fMP4 init section first),
 * with the file extension the joined segments make.
 */
class HlsPlaylist(val resources: List<HttpUrl>, val extension: String) {
    companion object {
        private val BANDWIDTH = Regex("(?:^|,)BANDWIDTH=(\\d+)")
        private val URI_ATTR = Regex("URI=\"([^\"]+)\"")
        private val METHOD_ATTR = Regex("METHOD=([A-Z0-9-]+)")

        /**
         * Reads the playlist in [response]; a master playlist is followed (through [get]) to its
         * variant of the highest bandwidth. Encrypted segments are refused.
         */
        fun resolve(response: Response, get: (HttpUrl) -> Response): HlsPlaylist {
            var base = response.request.url
            // The body can be read only once, so its text is kept here; a missing body throws.
            var text = response.body?.string() ?: throw IOException("Empty HLS playlist")
            // A master playlist may point at another master; three hops are enough.
            repeat(3) {
                // A null variant means the text has no stream entries and is already a media
                // playlist.
                val variant = bestVariant(text, base) ?: return parseMedia(text, base)
                get(variant).use { next ->
                    base = next.request.url
                    text = next.body?.string() ?: throw IOException("Empty HLS playlist")
                }
            }
            // After three hops the last text is checked once more, so a media playlist at the
            // fourth level is still read.
            if (bestVariant(text, base) == null) return parseMedia(text, base)
            throw IOException("HLS master playlists nest too deep")
        }

        private fun bestVariant(text: String, base: HttpUrl): HttpUrl? {
            val lines = text.lines().map { it.trim() }
            var best: Pair<Long, String>? = null
            lines.forEachIndexed { i, line ->
                if (!line.startsWith("#EXT-X-STREAM-INF:")) return@forEachIndexed
                // The variant URI is the next non-blank line that is not a tag; a stream entry
                // with no such line is skipped.
                val uri = lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return@forEachIndexed
                // A missing BANDWIDTH counts as 0, and ties keep the earlier entry. For example,
                // 128000 followed by 256000 picks the second.
                val bandwidth = BANDWIDTH.find(line.substringAfter(':'))?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                if (best == null || bandwidth > best!!.first) best = bandwidth to uri
            }
            return best?.let { base.resolve(it.second) ?: throw IOException("Bad HLS variant URI") }
        }

        private fun parseMedia(text: String, base: HttpUrl): HlsPlaylist {
            if (!text.trimStart().startsWith("#EXTM3U")) throw IOException("Not an HLS playlist")
            val urls = mutableListOf<HttpUrl>()
            var fragmented = false
            for (raw in text.lines()) {
                val line = raw.trim()
                when {
                    line.startsWith("#EXT-X-KEY:") -> {
                        val method = METHOD_ATTR.find(line)?.groupValues?.get(1) ?: "NONE"
                        if (method != "NONE") throw IOException("Encrypted HLS ($method) is not supported")
                    }
                    line.startsWith("#EXT-X-MAP:") -> {
                        // The init section is fetched once, before the first segment.
                        val uri = URI_ATTR.find(line)?.groupValues?.get(1) ?: continue
                        // Index 0 puts the init section before any segments already listed; later
                        // maps are ignored.
                        if (!fragmented) urls.add(0, base.resolve(uri) ?: throw IOException("Bad HLS map URI"))
                        fragmented = true
                    }
                    line.isEmpty() || line.startsWith("#") -> Unit
                    else -> urls += base.resolve(line) ?: throw IOException("Bad HLS segment URI")
                }
            }
            if (urls.isEmpty()) throw IOException("HLS playlist has no segments")
            // encodedPath excludes the query, so ".../seg12.aac?t=1" gives "aac"; a name without a
            // dot gives "" and falls to "ts".
            val suffix = urls.last().encodedPath.substringAfterLast('/').substringAfterLast('.', "").lowercase()
            val extension = when {
                fragmented || suffix in setOf("m4s", "mp4", "m4a") -> "m4a"
                suffix in setOf("aac", "mp3") -> suffix
                else -> "ts"
            }
            return HlsPlaylist(urls, extension)
        }
    }
}
