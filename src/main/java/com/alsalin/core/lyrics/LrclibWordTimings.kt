/*
 * Converts a YAML document of timed lyric lines into LyricLine values sorted by start time,
 * returning an empty list when the document is unusable. parse loads the YAML under size, alias
 * and nesting limits, checks the version and builds each line. readWords aligns each word's timing
 * with a character range of that line's text. Both read millisecond values through timestamp.
 */
package com.alsalin.core.lyrics

import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.YAMLException

object LrclibWordTimings {
    private const val MAX_SIZE = 256_000

    fun parse(raw: String?): List<LyricLine> {
        // The same MAX_SIZE bound is also passed to the loader as its code point limit.
        if (raw.isNullOrBlank() || raw.length > MAX_SIZE) return emptyList()
        val yaml = Yaml(
            SafeConstructor(
                LoaderOptions().apply {
                    isAllowDuplicateKeys = false
                    // Zero aliases means any anchor reuse fails with YAMLException and yields an
                    // empty result.
                    maxAliasesForCollections = 0
                    nestingDepthLimit = 16
                    codePointLimit = MAX_SIZE
                },
            ),
        )
        val root = try {
            yaml.load<Any>(raw) as? Map<*, *>
        } catch (e: YAMLException) {
            null
        } ?: return emptyList()
        if (root["version"] != "1.0") return emptyList()
        val lines = (root["lines"] as? List<*>).orEmpty().mapNotNull { value ->
            val row = value as? Map<*, *> ?: return@mapNotNull null
            val text = (row["text"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val start = timestamp(row, "start_ms") ?: return@mapNotNull null
            // An end time that is not after the start is stored as null rather than rejecting the
            // line.
            val end = timestamp(row, "end_ms")?.takeIf { it > start }
            LyricLine(
                timeMs = start,
                text = text,
                endMs = end,
                words = readWords(text, start, row["words"] as? List<*>),
            )
        }.sortedBy { it.timeMs }
        // Word-less results are discarded entirely, so three lines with no words return an empty
        // list.
        return lines.takeIf { parsed -> parsed.any { it.words.isNotEmpty() } }.orEmpty()
    }

    // Words must cover the line text in order with non-decreasing start times; otherwise no timings are used.
    private fun readWords(text: String, lineStart: Long, entries: List<*>?): List<LyricWord> {
        var offset = 0
        var previous = lineStart
        val out = mutableListOf<LyricWord>()
        entries.orEmpty().forEach { value ->
            val row = value as? Map<*, *> ?: return emptyList()
            val word = row["text"] as? String ?: return emptyList()
            // Entries must be exact consecutive slices of the text, spaces included: for "hi
            // there", the words "hi", " ", "there" give ranges 0–2 and 3–8, while "hi", "there"
            // fails at offset 2.
            if (!text.startsWith(word, offset)) return emptyList()
            val wordStart = offset
            offset += word.length
            val start = timestamp(row, "start_ms") ?: return emptyList()
            if (start < previous) return emptyList()
            previous = start
            // Blank slices only advance the offset and produce no LyricWord.
            if (word.isNotBlank()) out += LyricWord(wordStart, offset, start, timestamp(row, "end_ms")?.takeIf { it > start })
        }
        // Any text left over after the last word must be whitespace.
        return if (text.substring(offset).isBlank()) out else emptyList()
    }

    /**
     * Accepts numbers or numeric strings from 0 up to 86,400,000 ms, which is 24 hours.
     */
    private fun timestamp(row: Map<*, *>, key: String): Long? =
        row[key]?.toString()?.toLongOrNull()?.takeIf { it in 0..86_400_000 }
}
