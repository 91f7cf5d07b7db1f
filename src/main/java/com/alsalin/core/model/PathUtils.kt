package com.alsalin.core.model

import java.io.File
import java.net.URLDecoder
import java.util.Locale

/** File-name and text helpers for songs and downloads. */
object PathUtils {
    private val ILLEGAL_FILE_CHARS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    private val CONTROL_CHARS = Regex("[\\p{Cntrl}&&[^\\n\\t]]")

    /** Bytes as "12.34 MB" (the form [SongInfo.fileSize] compares); 0 or less is unknown, "NULL". */
    fun byteToMb(bytes: Long): String =
        if (bytes <= 0) "NULL" else String.format(Locale.ROOT, "%.2f MB", bytes / 1024.0 / 1024.0)

    /** [child] under folder [parent], with the platform separator. */
    fun join(parent: String, child: String): String = File(parent, child).path

    /** Text from a catalogue with control characters dropped and spaces collapsed; null stays null. */
    fun legalizeString(value: String?): String? =
        value?.replace(CONTROL_CHARS, "")?.replace(Regex("\\s+"), " ")?.trim()

    /**
     * A name safe on every file system: characters illegal in file names become "_", leading and
     * trailing dots and spaces go, and the result is capped at 120 characters; empty gives "NULL".
     */
    fun sanitizeFileName(name: String): String =
        name.replace(ILLEGAL_FILE_CHARS, "_").trim(' ', '.').take(120).trim(' ', '.').ifEmpty { "NULL" }

    /** Percent-decodes [value] as UTF-8 ('+' stays a plus); malformed text is returned as is. */
    fun urlDecode(value: String): String =
        runCatching { URLDecoder.decode(value.replace("+", "%2B"), "UTF-8") }.getOrDefault(value)
}
