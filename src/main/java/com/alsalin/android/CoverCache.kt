package com.alsalin.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.alsalin.core.model.ArtworkUrls
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * In-process bitmap cache for cover images. Remote URLs are downloaded with a plain connection and
 * decoded with bounds-only/sampled passes.
 */
object CoverCache {
    private const val MIB = 1024 * 1024

    // Cap for a single fetched artwork body.
    // Enforced against Content-Length (up front) and against actual bytes read (the header can lie).
    private const val MAX_RESPONSE_BYTES = 12 * MIB

    // LRU bounded by byte size, not entry count. Resized by configure() for the device class.
    private val cache = object : LruCache<String, Bitmap>(32 * MIB) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    // Cover size used by the full-screen player.
    internal var playerCoverSize = 1200
        private set

    // Bounds how many decodes run at once; configure() replaces it for the device class.
    private var decodeSlots = Semaphore(4)

    // Independent-URL requests may decode in parallel through this bounded set. One mutex per slot
    // coalesces requests that would produce the same key.
    private val decodeLocks = Array(32) { Mutex() }

    private fun cacheKey(url: String, maxSide: Int) = "$url@$maxSide"

    /** Size the cache and decode parallelism for the device class. The cache budget is 1/8 of the
     *  VM heap, clamped to 1MiB..12MiB on limited devices and 1MiB..32MiB otherwise. */
    internal fun configure(limited: Boolean) {
        val maxMemory = Runtime.getRuntime().maxMemory()
        // For example, a 256 MiB heap gives 32 MiB, or 12 MiB when limited.
        val bytes = (maxMemory / 8).coerceIn(1 * MIB.toLong(), if (limited) 12 * MIB.toLong() else 32 * MIB.toLong())
        cache.resize(bytes.toInt())
        decodeSlots = Semaphore(if (limited) 2 else 4)
        playerCoverSize = if (limited) 960 else 1200
    }

    internal fun clear() {
        cache.evictAll()
    }

    fun peek(url: String?, maxSide: Int = 1600): Bitmap? = url?.let {
        synchronized(cache) { cache[cacheKey(it, maxSide)] }
    }

    suspend fun load(url: String?, maxSide: Int = 1600): Bitmap? {
        if (url.isNullOrBlank()) return null
        peek(url, maxSide)?.let { return it }
        val key = cacheKey(url, maxSide)
        // Masking the sign bit keeps the index non-negative for negative hash codes. Different
        // keys can share a mutex, so unrelated loads may wait on each other.
        val lock = decodeLocks[(key.hashCode() and Int.MAX_VALUE) % decodeLocks.size]
        // Hold the same-key lock through the download too, so concurrent requests for one key
        // share one fetch.
        lock.withLock {
            // Re-check after the lock, since a previous holder may have filled this key.
            peek(url, maxSide)?.let { return it }
            val bitmap = withContext(Dispatchers.IO) {
                decodeSlots.withPermit {
                    val pathSource = if (url.startsWith("file:")) {
                        // URL form keeps spaces encoded; URI exposes the decoded filesystem path.
                        runCatching { URI(url).path }.getOrNull() ?: ""
                    } else if (url.startsWith("/")) {
                        url
                    } else null
                    // A file URL that fails to parse yields an empty path, which decodeFile
                    // rejects without trying a download.
                    if (pathSource != null) decodeFile(File(pathSource), maxSide)
                    else ArtworkUrls.candidates(url, maxSide).firstNotNullOfOrNull { candidate ->
                        download(candidate, maxSide)
                    }
                }
            }
            // Only successes are cached, so a failed URL is fetched again on every load.
            if (bitmap != null) synchronized(cache) { cache.put(key, bitmap) }
            return bitmap
        }
    }

    private fun decodeFile(file: File, maxSide: Int): Bitmap? {
        if (!file.isFile || file.length() <= 0L) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // If the bounds pass fails, outWidth and outHeight are -1, so the sample size stays 1.
        val sampleSize = sampleSize(maxOf(bounds.outWidth, bounds.outHeight), maxSide)
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?.let { fitTo(it, maxSide) }
    }

    private fun sampleSize(side: Int, limit: Int): Int {
        var sample = 1
        // Doubles while the sampled side would stay at or above the limit. For example, side 4000
        // and limit 1600 give 2 (a 2000 side), and fitTo then scales down to 1600.
        while (side / sample / 2 >= limit) sample *= 2
        return sample
    }

    private fun fitTo(src: Bitmap, limit: Int): Bitmap {
        val side = maxOf(src.width, src.height)
        if (side <= limit) return src
        // Long math avoids overflow. For example, 2000x1500 with limit 1600 becomes 1600x1200.
        // coerceAtLeast keeps very thin images at least 1 pixel wide.
        val width = (src.width.toLong() * limit / side).toInt().coerceAtLeast(1)
        val height = (src.height.toLong() * limit / side).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, width, height, true)
        // createScaledBitmap can return the source itself when sizes match. Recycling it then
        // would destroy the returned bitmap.
        if (scaled !== src) src.recycle()
        return scaled
    }

    private fun download(url: String, maxSide: Int): Bitmap? = run download@{ try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 6_000
        connection.readTimeout = 8_000
        connection.setRequestProperty("User-Agent", "AlsaLin-Android/1.0")
        connection.setRequestProperty("Accept", "image/*")
        try {
            // Content-Length is -1 when absent, so this check passes and only the read loop
            // enforces the cap.
            if (connection.contentLengthLong > MAX_RESPONSE_BYTES) return@download null
            // Capacity honors Content-Length within a bounded range: a single allocation when the
            // length is small and exact, and a safe default when it is absent or lying.
            val capacity = connection.contentLength.coerceIn(16 * 1024, 256 * 1024)
            connection.inputStream.use { input ->
                // Exposes the internal buffer so decoding needs no extra copy.
                val sink = object : ByteArrayOutputStream(capacity) {
                    val data: ByteArray get() = buf
                }
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    // Stop the moment the genuine byte count exceeds the cap, regardless of what
                    // Content-Length claimed.
                    if (sink.size() + read > MAX_RESPONSE_BYTES) return@download null
                    sink.write(chunk, 0, read)
                }
                // buf may be longer than the bytes written, so decoding must use size.
                val data = sink.data
                val size = sink.size()
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, size, bounds)
                val sampleSize = sampleSize(maxOf(bounds.outWidth, bounds.outHeight), maxSide)
                BitmapFactory.decodeByteArray(data, 0, size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
                    ?.let { fitTo(it, maxSide) }
            }
        } finally {
            connection.disconnect()
        }
    } catch (_: Throwable) {
        // This also catches OutOfMemoryError from decoding. Returning null moves on to the next
        // candidate.
        null
    } }
}
