/*
 * Caches video clips as .mp4 files under the app's files directory, naming each file from the key
 * passed through LyricsStore.safeName. pathFor returns a cached file only when it exists and is
 * non-empty. save streams the download on the IO dispatcher into a sibling .part file and renames
 * it into place only after the whole body has arrived under the byte cap.
 */
package com.alsalin.android

import android.content.Context
import com.alsalin.core.net.ClipSpec
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores downloaded video clips in the app's "clips" directory, one file per
 * key.
 */
object ClipStore {

  /**
   * Cap of 40 MiB (41,943,040 bytes), checked against both the declared Content-Length and the
   * bytes actually read.
   */
  private const val MAX_CLIP_BYTES = 40L * 1024 * 1024

  fun directory(context: Context): File =
    File(context.filesDir, "clips").apply { mkdirs() }

  fun pathFor(context: Context, key: String): File? =
    File(directory(context), "${LyricsStore.safeName(key)}.mp4")
      .takeIf { it.isFile && it.length() > 0L }

  /**
   * Downloads [clip] into a ".part" file and moves it into place; only http
   * URLs are fetched and clips larger than the size limit are dropped.
   */
  suspend fun save(
    context: Context,
    key: String,
    clip: ClipSpec.Video,
    timeoutMs: Int = 20_000,
  ): File? = withContext(Dispatchers.IO) {
    // A plain prefix check, so https also passes; anything else returns null without touching
    // disk.
    if (!clip.url.startsWith("http")) return@withContext null
    val file = File(directory(context), "${LyricsStore.safeName(key)}.mp4")
    val temp = File(file.parentFile, "${file.name}.part")
    val ok = runCatching {
      val connection = (URL(clip.url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = timeoutMs
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "XXWMusic/1.0 (Android; clip cache)")
        clip.headers.forEach { (name, value) -> setRequestProperty(name, value) }
      }
      try {
        // A server that sends no length reports -1, which passes this check; the running total
        // below still enforces the cap.
        if (connection.responseCode !in 200..299 ||
            connection.contentLengthLong > MAX_CLIP_BYTES) return@runCatching false
        var total = 0L
        connection.inputStream.use { input ->
          temp.outputStream().use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              total += read
              if (total > MAX_CLIP_BYTES) return@runCatching false
              output.write(buffer, 0, read)
            }
          }
        }
        total > 0L
      } finally {
        connection.disconnect()
      }
    }.getOrDefault(false)
    // A failed download, an empty part file or a failed rename deletes the .part file and returns
    // null.
    if (ok && temp.length() > 0L && runCatching { temp.renameTo(file) }.getOrDefault(false) && file.isFile) {
      file
    } else {
      temp.delete()
      null
    }
  }
}
