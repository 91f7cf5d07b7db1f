/*
 * Caches cover bitmaps as WebP files in an app-private "covers" folder and deletes cached files by
 * path. save compresses into a temporary file first. It moves that file onto the key-named target
 * only if compression succeeded and the size is between 1 byte and 3 MiB. Otherwise it returns
 * null, and the temporary file is removed in every case.
 */
package com.alsalin.android

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/** Кэш обложек на диске. */
object CoverStore {
    private const val MAX_COVER_BYTES = 3 * 1024 * 1024

    fun directory(context: Context): File =
        File(context.filesDir, "covers").apply { mkdirs() }

    fun save(context: Context, bitmap: Bitmap, key: String): File? {
        // Every character other than letters, digits, dot, underscore or hyphen becomes "_", so
        // "a/b" and "a:b" both map to "a_b.webp".
        val safeKey = Regex("[^A-Za-z0-9._-]").replace(key, "_").take(90)
        val directory = directory(context)
        // API 30+ uses WEBP_LOSSY; older versions use the deprecated WEBP. Both use quality 90.
        val compressed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        val temporary = runCatching {
            File.createTempFile("cover-", ".tmp", directory)
        }.getOrNull() ?: return null
        val target = File(directory, "$safeKey.webp")
        return try {
            val compressedOk = runCatching {
                FileOutputStream(temporary).use { output ->
                    bitmap.compress(compressed, 90, output)
                }
            }.getOrDefault(false)
            // An exception during writing counts as failure, and empty or oversized output is
            // rejected.
            if (compressedOk && temporary.length() in 1..MAX_COVER_BYTES) {
                // Запись во временный файл с переименованием исключает частичную картинку.
                if (temporary.renameTo(target)) target else null
            } else {
                null
            }
        } finally {
            // After a successful rename the temporary path no longer exists; otherwise this
            // removes the leftover file.
            temporary.delete()
        }
    }

    fun delete(path: String?): Long {
        if (path.isNullOrBlank()) return 0L
        val file = File(path)
        // The length is read before deleting, so the return value reports the bytes freed; it is 0
        // for a blank path or a failed delete.
        val size = file.length()
        return if (file.isFile && file.delete()) size else 0L
    }
}
