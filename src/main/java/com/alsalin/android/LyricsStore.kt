package com.alsalin.android

import android.content.Context
import com.alsalin.core.lyrics.Lyrics
import java.io.File
import java.util.Locale
import kotlin.io.writeText
import kotlin.text.Charsets

/**
 * Saves lyrics to app-internal storage:
 * `<key>.lrc` for time-synced lyrics (each line prefixed `[mm:ss.xx]`) or `<key>.txt`
 * for plain text. Best-effort: a write failure is silent and returns null.
 */
internal object LyricsStore {

    fun directory(context: Context): File = File(context.filesDir, "lyrics").apply { mkdirs() }

    /** Writes lyrics for [key]; returns the file, or null if there was nothing to save or the write failed. */
    fun save(context: Context, key: String, lyrics: Lyrics): File? {
        if (lyrics.isBlank) return null
        val isLrc = lyrics.hasTimings
        val content = if (isLrc) {
            buildString {
                appendLine("[by:${lyrics.provider}]")
                lyrics.lines.forEach { appendLine(formatLrc(it.timeMs, it.text)) }
            }
        } else {
            lyrics.plain ?: ""
        }
        if (content.isBlank()) return null
        val ext = if (isLrc) "lrc" else "txt"
        val dest = File(directory(context), "${safeName(key)}.$ext")
        return runCatching {
            dest.writeText(content, Charsets.UTF_8)
            // An empty file after writing also yields null.
            dest.takeIf { it.length() > 0 }
        }.getOrNull()
    }

    /** `[mm:ss.xx]` LRC tag for [timeMs], centisecond precision. */
    internal fun formatLrc(timeMs: Long, text: String): String {
        // Adding 5 before dividing rounds to the nearest centisecond, and negative times clamp to
        // zero. Example: 61,234 ms gives 6123 cs, written as [01:01.23].
        val totalCs = (timeMs.coerceAtLeast(0L) + 5) / 10        // round to centiseconds
        val min = totalCs / 6000
        val sec = (totalCs % 6000) / 100
        val cs = totalCs % 100
        return "[%02d:%02d.%02d] %s".format(Locale.ROOT, min, sec, cs, text)
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores. Keys
     * that match in their first 90 characters share one file.
     */
    fun safeName(key: String): String =
        key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(90)
}
