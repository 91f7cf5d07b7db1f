/*
 * Downloads a song's audio over HTTP into one file, either from a single response body or from an
 * HLS playlist whose resources are fetched in order and written one after another. download builds
 * a client from merged headers and cookies, fetches the URL and picks the HLS or direct path.
 * Either path hands a writer to save, which fills a temporary part file beside the target and
 * renames it into place under a shared lock.
 */
package com.alsalin.core.net

import com.alsalin.core.model.SongInfo
import com.alsalin.core.source.MusicClientConfig
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response

class SongDownloader(private val config: MusicClientConfig) {
    companion object {
        private val HLS_CONTENT_TYPES = setOf(
            "application/vnd.apple.mpegurl", "application/x-mpegurl",
            "audio/mpegurl", "audio/x-mpegurl",
        )
        /**
         * Held in the companion, so every instance shares it and two downloads cannot resolve and
         * rename onto their target paths at the same time.
         */
        private val publishLock = Any()
        private const val USER_AGENT = "AlsaLin-Android/1.0"
    }

    suspend fun download(song: SongInfo): File {
        val url = song.downloadUrl?.toHttpUrlOrNull() ?: throw IOException("Missing or invalid download URL")
        // Per-song headers and cookies come second in each map sum, so they replace defaults with
        // the same key.
        val http = HttpClient(
            logger = config.logger,
            retries = config.maxRetries,
            headers = withUserAgent(config.defaultDownloadHeaders + song.downloadHeaders),
            cookies = config.defaultDownloadCookies + song.downloadCookies,
        )

        // Serves both the song URL and each playlist resource, turning a null client result into
        // an IOException.
        fun get(resource: HttpUrl): Response =
            http.get(resource.toString(), tag = "download")
                ?: throw IOException("Could not download ${resource.encodedPath}")

        try {
            return get(url).use { response ->
                if (isHls(song, url, response)) {
                    val playlist = HlsPlaylist.resolve(response, ::get)
                    save(song.copy(ext = playlist.extension)) { output ->
                        for (resource in playlist.resources) {
                            // Cancellation is checked before each resource request, not just
                            // inside copyBody.
                            coroutineContext.ensureActive()
                            get(resource).use { it.copyBody(output) }
                        }
                    }
                } else {
                    if (song.source == "QobuzMusicClient") {
                        // Qobuz must deliver FLAC; check the stream magic before saving anything.
                        val source = response.body?.source() ?: throw IOException("Missing FLAC body")
                        // request(4) buffers the first four bytes without consuming them, and
                        // reading from a clone leaves them in place, so copyBody still writes the
                        // whole stream including the magic.
                        if (!source.request(4) || source.buffer.clone().readUtf8(4) != "fLaC") {
                            throw IOException("Qobuz returned a non-FLAC response; download not saved")
                        }
                    }
                    val contentType = AudioLinkTester.normalizeContentType(response.header("Content-Type"))
                    if (contentType in setOf("text/html", "application/json", "text/plain")) {
                        throw IOException("Server returned $contentType instead of audio")
                    }
                    save(song) { response.copyBody(it) }
                }
            }
        } finally {
            // Runs whether the download returns or throws.
            http.close()
        }
    }

    /**
     * Any one signal is enough: protocol, extension, a .m3u8 path on the requested or the final
     * redirected URL, or a playlist content type.
     */
    private fun isHls(song: SongInfo, url: HttpUrl, response: Response): Boolean =
        song.protocol.equals("HLS", true) || song.ext.equals("m3u8", true) ||
            url.encodedPath.endsWith(".m3u8", true) ||
            response.request.url.encodedPath.endsWith(".m3u8", true) ||
            AudioLinkTester.normalizeContentType(response.header("Content-Type")) in HLS_CONTENT_TYPES

    private suspend fun Response.copyBody(output: OutputStream) {
        val input = body?.byteStream() ?: throw IOException("Missing download body")
        val context = coroutineContext
        val buffer = ByteArray(8192)
        var copied = false
        var bytes = 0L
        // contentLength is -1 when unknown, which skips the length check below; a body announced
        // as 1000 bytes that ends at 900 throws "Incomplete download: 900 of 1000 bytes".
        val expected = body?.contentLength() ?: -1L
        while (true) {
            context.ensureActive()
            val count = input.read(buffer)
            if (count == -1) break
            output.write(buffer, 0, count)
            bytes += count
            copied = true
        }
        if (!copied) throw IOException("Empty download body")
        if (expected >= 0 && bytes != expected) {
            throw IOException("Incomplete download: $bytes of $expected bytes")
        }
    }

    private suspend fun save(song: SongInfo, write: suspend (OutputStream) -> Unit): File {
        val folder = File(song.resolveSavePath { false }).absoluteFile.parentFile
            ?: throw IOException("Missing download directory")
        if (!folder.mkdirs() && !folder.isDirectory) throw IOException("Could not create $folder")
        // Creating the part file in the target folder keeps the later rename within one directory.
        val temporary = File.createTempFile(".alsalin-", ".part", folder)
        try {
            temporary.outputStream().buffered().use { write(it) }
            coroutineContext.ensureActive()
            val output = synchronized(publishLock) {
                // The final path is resolved again while holding the lock, just before the rename
                // claims it.
                val target = File(song.resolveSavePath()).absoluteFile
                if (!temporary.renameTo(target)) {
                    throw IOException("Could not save ${target.name}")
                }
                target
            }
            return output
        } finally {
            // After a successful rename the temporary path no longer exists; on any failure this
            // removes the partial file.
            temporary.delete()
        }
    }

    private fun withUserAgent(headers: Map<String, String>): Map<String, String> =
        if (headers.keys.any { it.equals("User-Agent", true) }) headers else headers + ("User-Agent" to USER_AGENT)
}
