package com.alsalin.core.net

import com.alsalin.core.model.DownloadUrlStatus
import com.alsalin.core.model.PathUtils
import java.io.ByteArrayOutputStream
import okhttp3.Response

/**
 * Not all links end with an audio extension, and the server may redirect with a different
 * `Content-Type`, so we need a more robust "URL → real audio format + size" pipeline:
 *
 * 1. First try **HEAD** (very low cost, no body download)
 *    1. Read `Content-Type`
 *    2. Read `Content-Disposition` (it may carry the real filename / extension)
 *    3. Read `Content-Length` / `Content-Range` to compute the size
 * 2. Fall back to **GET** (only read a small amount of streaming data) when HEAD fails or
 *    is not enough to decide the extension:
 *    1. Same as above; the size stays 0 when the server returns no length
 *    2. Read the first few KB and sniff the audio header (`fLaC` / `ID3` / `OggS` / RIFF...)
 * 3. **Multi-strategy extension inference** within each branch, taking the first that passes:
 *      - URL path suffix before redirect
 *      - URL path suffix after redirect (final URL)
 *      - `Content-Disposition` `filename`
 *      - MIME → preferred extension (`Content-Type`)
 *      - Magic byte sniffing (magic)
 *
 * The final output is a verdict + extension + size + **concrete rejection reasons**.
 */
class AudioLinkTester(private val timeoutSeconds: Long = 15) {
    private val probeClient = HttpClient(retries = 1, timeoutSeconds = timeoutSeconds)

    fun test(url: String?, extraHeaders: Map<String, String> = emptyMap()): DownloadUrlStatus {
        val reasons = mutableListOf<String>()
        if (url.isNullOrBlank() || !url.startsWith("http")) {
            return DownloadUrlStatus(
                ok = false,
                finalUrl = url ?: "",
                originalUrl = url ?: "",
                rejectionReasons = listOf("invalid url: not an http(s) link"),
            )
        }

        var statusCode = 0
        var finalUrl: String = url
        var contentType: String? = null
        var contentLength = 0L

        val headRes = probeClient.head(url, headers = extraHeaders, tag = "audio-link-head")
        if (headRes != null) {
            val status = headRes.use { resp ->
                statusCode = resp.code
                finalUrl = resp.request.url.toString()
                contentType = resp.header("Content-Type")
                contentLength = parseSizeFromHeaders(resp.header("Content-Length"), resp.header("Content-Range"))
                reasons.add("HEAD success: status=$statusCode, ctype=$contentType, final_url=$finalUrl")
                val ext = inferExt(url, finalUrl, contentType, resp.header("Content-Disposition"), ByteArray(0), reasons)
                if (ext != null) {
                    DownloadUrlStatus(
                        ok = true,
                        contentType = contentType ?: "NULL",
                        extension = ext,
                        originalUrl = url,
                        finalUrl = finalUrl,
                        contentSizeMb = PathUtils.byteToMb(contentLength),
                        contentSizeBytes = contentLength,
                        method = "HEAD + inferred",
                        statusCode = statusCode,
                        rejectionReasons = reasons,
                    )
                } else {
                    // HEAD succeeded but no extension → keep probing with GET to sniff bytes
                    reasons.add("HEAD succeeded but no valid audio ext inferred; falling back to GET")
                    null
                }
            }
            if (status != null) return status
        } else {
            reasons.add("HEAD failed or returned non-2xx")
        }

        // GET (stream) probing: only a small amount of streamed bytes is read to avoid full downloads
        val getRes = probeClient.get(url, headers = extraHeaders, tag = "audio-link-get")
        if (getRes != null) {
            getRes.use { resp ->
                statusCode = resp.code
                finalUrl = resp.request.url.toString()
                contentType = resp.header("Content-Type")
                contentLength = parseSizeFromHeaders(resp.header("Content-Length"), resp.header("Content-Range"))
                reasons.add("GET success: status=$statusCode, ctype=$contentType, final_url=$finalUrl")
                val firstChunk = readSample(resp, sampleBytes = 8192)
                val ext = inferExt(url, finalUrl, contentType, resp.header("Content-Disposition"), firstChunk, reasons)
                val method = if (ext != null) "GET(stream) + inferred" else "GET(stream) + ext_inference_failed"
                return DownloadUrlStatus(
                    ok = ext != null,
                    contentType = contentType ?: "NULL",
                    extension = ext ?: "NULL",
                    originalUrl = url,
                    finalUrl = finalUrl,
                    contentSizeMb = PathUtils.byteToMb(contentLength),
                    contentSizeBytes = contentLength,
                    method = method,
                    statusCode = statusCode,
                    rejectionReasons = reasons,
                )
            }
        }
        reasons.add("GET failed or returned non-2xx")

        return DownloadUrlStatus(
            ok = false,
            contentType = contentType ?: "NULL",
            extension = "NULL",
            originalUrl = url,
            finalUrl = finalUrl,
            contentSizeMb = PathUtils.byteToMb(contentLength),
            contentSizeBytes = contentLength,
            method = "HEAD -> GET (failed)",
            statusCode = statusCode,
            rejectionReasons = reasons,
        )
    }

    /**
     * Fast probe: only HEAD + URL suffix / MIME, **does not sniff bytes on GET**.
     *
     * Differences from [test]:
     * - On full pass, returns immediately without falling back to GET stream sampling
     * - Otherwise falls back to the full [test] probing
     */
    fun testFast(url: String?, extraHeaders: Map<String, String> = emptyMap()): DownloadUrlStatus {
        if (url.isNullOrBlank() || !url.startsWith("http")) {
            return DownloadUrlStatus(
                ok = false,
                originalUrl = url ?: "",
                finalUrl = url ?: "",
            )
        }

        // 1) Try to get a likely extension cheaply from URL path
        val fromSuffix = normalizeExt(suffixFromUrl(url))

        val headRes = probeClient.head(url, headers = extraHeaders, tag = "audio-link-fast")
        if (headRes != null) {
            val status = headRes.use { resp ->
                val finalUrl = resp.request.url.toString()
                val contentType = resp.header("Content-Type")
                val contentLength = parseSizeFromHeaders(resp.header("Content-Length"), resp.header("Content-Range"))
                // Extension priority: URL suffix (before redirect) > MIME > URL suffix (after redirect)
                val ext = fromSuffix ?: normalizeContentType(contentType)?.let { MIME_TO_PREFERRED_EXT[it] }
                    ?: normalizeExt(suffixFromUrl(finalUrl))
                if (resp.isSuccessful && ext != null && ext in VALID_AUDIO_EXTS) {
                    DownloadUrlStatus(
                        ok = true,
                        contentType = contentType ?: "NULL",
                        extension = ext,
                        originalUrl = url,
                        finalUrl = finalUrl,
                        contentSizeMb = PathUtils.byteToMb(contentLength),
                        contentSizeBytes = contentLength,
                        method = "HEAD(fast)",
                        statusCode = resp.code,
                        rejectionReasons = listOf("fast HEAD ok, ext from suffix/mime"),
                    )
                } else {
                    null
                }
            }
            // HEAD succeeded but we can't tell the extension → go through full probing (GET stream sniffing bytes)
            return status ?: test(url, extraHeaders)
        }
        // HEAD failed → full probing
        return test(url, extraHeaders)
    }

    private fun inferExt(
        originalUrl: String,
        finalUrl: String,
        contentType: String?,
        contentDisposition: String?,
        firstChunk: ByteArray,
        reasons: MutableList<String>,
    ): String? {
        val strategies = mutableListOf<Pair<String, String?>>()
        strategies.add("url_suffix(original)" to suffixFromUrl(originalUrl))
        strategies.add("url_suffix(final)" to suffixFromUrl(finalUrl))
        val dispName = filenameFromDisposition(contentDisposition)
        if (dispName != null) strategies.add("content_disposition" to dispName.substringAfterLast('.', ""))
        strategies.add("mime(content_type)" to normalizeContentType(contentType)?.let { MIME_TO_PREFERRED_EXT[it] })
        strategies.add("magic_bytes" to sniffExt(firstChunk))

        for ((k, v) in strategies) {
            val ext = normalizeExt(v)
            if (ext != null && ext in VALID_AUDIO_EXTS) return ext
            if (v != null) reasons.add("$k -> $v (invalid or non-audio ext)")
        }
        return null
    }

    private fun suffixFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val path = url.substringBefore('?').substringBefore('#')
        val last = path.substringAfterLast('/')
        val decoded = PathUtils.urlDecode(last)
        return if (decoded.isNotEmpty() && decoded.contains('.')) decoded.substringAfterLast('.').lowercase().ifEmpty { null } else null
    }

    private fun filenameFromDisposition(disposition: String?): String? {
        if (disposition.isNullOrBlank()) return null
        // filename*=UTF-8''xxx or filename=xxx
        val parts = disposition.split(';').map { it.trim() }
        for (p in parts) {
            if (p.lowercase().startsWith("filename*=")) {
                val v = p.substringAfter('=').trim('"', ' ')
                return PathUtils.urlDecode(v.substringAfter("''", v))
            }
            if (p.lowercase().startsWith("filename=")) {
                return p.substringAfter('=').trim('"', ' ')
            }
        }
        return null
    }

    private fun parseSizeFromHeaders(contentLength: String?, contentRange: String?): Long {
        contentLength?.trim()?.toLongOrNull()?.let { return it }
        // Content-Range: bytes 0-999/12345 → take the 12345
        if (!contentRange.isNullOrBlank() && contentRange.contains('/')) {
            return contentRange.substringAfterLast('/').trim().toLongOrNull() ?: 0L
        }
        return 0L
    }

    private fun readSample(response: Response, sampleBytes: Int): ByteArray {
        val body = response.body ?: return ByteArray(0)
        val out = ByteArrayOutputStream()
        runCatching {
            body.byteStream().use { input ->
                val buf = ByteArray(4096)
                var total = 0
                while (total < sampleBytes) {
                    val n = input.read(buf, 0, minOf(buf.size, sampleBytes - total))
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    total += n
                }
            }
        }
        return out.toByteArray()
    }

    fun close() = probeClient.close()

    companion object {
        /** Valid audio extensions. */
        val VALID_AUDIO_EXTS: Set<String> = setOf(
            "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "669", "ape",
            "aiff", "alac", "amr", "mp4", "m3u8", "webm", "mka", "mod",
        )

        /** Not standard audio MIME, but still needed to accept here (treated as audio) */
        private val AUDIO_MIME_EXTRA: Set<String> = setOf(
            "video/mp4", "application/x-mpegurl", "application/vnd.apple.mpegurl",
            "application/ogg", "application/flac", "application/x-flac",
            "application/octet-stream",
        )

        /** Extension aliases */
        private val EXT_ALIAS: Map<String, String> = mapOf(
            "mpeg" to "mp3", "mpga" to "mp3", "mpeg3" to "mp3", "x-mpeg" to "mp3",
            "wave" to "wav", "x-wav" to "wav", "oga" to "ogg",
            "x-ogg" to "ogg", "x-flac" to "flac", "x-aac" to "aac",
            "x-m4a" to "m4a", "m3u" to "m3u8",
        )

        /** MIME → preferred extension */
        private val MIME_TO_PREFERRED_EXT: Map<String, String> = mapOf(
            "audio/mpeg" to "mp3", "audio/mp3" to "mp3",
            "audio/wav" to "wav", "audio/wave" to "wav", "audio/x-wav" to "wav",
            "audio/flac" to "flac", "audio/x-flac" to "flac",
            "audio/aac" to "aac", "audio/x-aac" to "aac",
            "audio/ogg" to "ogg", "audio/x-ogg" to "ogg", "audio/opus" to "opus",
            "audio/mp4" to "m4a", "audio/x-m4a" to "m4a", "audio/x-m4p" to "m4a", "video/mp4" to "mp4",
            "application/flac" to "flac", "application/x-flac" to "flac",
            "application/ogg" to "ogg",
            "application/x-mpegurl" to "m3u8", "application/vnd.apple.mpegurl" to "m3u8",
        )

        fun normalizeExt(ext: String?): String? {
            if (ext.isNullOrBlank()) return null
            val lower = ext.trim().lowercase().removePrefix(".")
            if (lower.isEmpty()) return null
            return EXT_ALIAS[lower] ?: lower
        }

        fun isValidAudioExt(ext: String?): Boolean {
            val normalized = normalizeExt(ext) ?: return false
            return normalized in VALID_AUDIO_EXTS
        }

        fun normalizeContentType(contentType: String?): String? {
            if (contentType.isNullOrBlank()) return null
            return contentType.substringBefore(';').trim().lowercase().ifEmpty { null }
        }

        fun isAudioMime(contentType: String?): Boolean {
            val lower = normalizeContentType(contentType) ?: return false
            return lower.startsWith("audio/") || lower in AUDIO_MIME_EXTRA
        }

        fun sniffExt(bytes: ByteArray): String? {
            return when {
                bytes.size < 4 -> null
                bytes[0].u() == 0x66 && bytes[1].u() == 0x4C && bytes[2].u() == 0x61 && bytes[3].u() == 0x43 -> "flac"
                bytes[0].u() == 0x49 && bytes[1].u() == 0x44 && bytes[2].u() == 0x33 -> "mp3" // ID3
                bytes[0].u() == 0xFF && (bytes[1].u() and 0xE0) == 0xE0 -> "mp3" // raw mpeg frame sync
                bytes[0].u() == 0x4F && bytes[1].u() == 0x67 && bytes[2].u() == 0x67 && bytes[3].u() == 0x53 -> "ogg" // Ogg page
                bytes[0].u() == 0x52 && bytes[1].u() == 0x49 && bytes[2].u() == 0x46 && bytes[3].u() == 0x46 -> "wav" // RIFF
                bytes.size >= 8 && bytes[4].u() == 0x66 && bytes[5].u() == 0x74 && bytes[6].u() == 0x79 && bytes[7].u() == 0x70 -> "m4a" // ftyp box, after its 4-byte size
                bytes[0].u() == 0x23 && bytes[1].u() == 0x45 && bytes[2].u() == 0x58 -> "m3u8" // #EXTM3U playlist
                else -> null
            }
        }

        private fun Byte.u(): Int = toInt() and 0xFF
    }
}
