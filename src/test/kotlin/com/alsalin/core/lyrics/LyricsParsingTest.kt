/*
 * Checks three lyrics parsers on hand-built input: LRC text, YAML word timings read by
 * LrclibWordTimings, and the JSON embedded in an Apple search page. Each test compares against an
 * exact expected list.
 */
package com.alsalin.core.lyrics

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LyricsParsingTest {
    @Test
    fun lrcTagsShareTheirTextAreSortedAndClosedByLaterEmptyTags() {
        // Traced: "[ar:X]" and "no tag" give no lines, and "[00:10.5]" becomes 10500 ms. The
        // two-tag line yields "chorus" at both 12000 and 40123. The empty "[00:15.00]" tag sets
        // end 15000 on the earlier "padded" line at 14450, whose text is trimmed. The empty
        // "[00:20]" tag shares the start of "second", so it sets no end. The result is sorted by
        // start time.
        val lrc = "[ar:X]\n[00:10.5]first\n[00:12][00:40.123]chorus\n[00:15.00]\n[00:14.45] padded \n[00:20]second\n[00:20]\nno tag"
        assertEquals(
            listOf(LyricLine(10500, "first"), LyricLine(12000, "chorus"), LyricLine(14450, "padded", 15000),
                LyricLine(20000, "second"), LyricLine(40123, "chorus")),
            LyricsFetcher.parseLrc(lrc),
        )
    }

    @Test
    fun wordTimingsMustCoverTheLineInOrderElseTheyAreDropped() {
        // Traced: in "b c", end 1500 comes before start 2000, so the end becomes null; " c" spans
        // characters 1 to 3. In "a b", the string start "1000" is accepted and the blank word gets
        // no entry. "bad" drops its words because "ba" does not cover the text. "late" drops its
        // words because its word starts at 3999, before the line's 4000. "untimed" is left out,
        // and lines come sorted by start.
        val doc = """
            version: "1.0"
            lines:
              - {text: "b c", start_ms: 2000, end_ms: 1500, words: [{text: b, start_ms: 2000}, {text: " c", start_ms: 2500, end_ms: 2900}]}
              - {text: "a b", start_ms: "1000", end_ms: 1900, words: [{text: a, start_ms: 1000}, {text: " ", start_ms: 1100}, {text: b, start_ms: 1200}]}
              - {text: bad, start_ms: 3000, words: [{text: ba, start_ms: 3000}]}
              - {text: late, start_ms: 4000, words: [{text: late, start_ms: 3999}]}
              - {text: untimed}
        """.trimIndent()
        assertEquals(
            listOf(LyricLine(1000, "a b", 1900, listOf(LyricWord(0, 1, 1000), LyricWord(2, 3, 1200))),
                LyricLine(2000, "b c", null, listOf(LyricWord(0, 1, 2000), LyricWord(1, 3, 2500, 2900))),
                LyricLine(3000, "bad"), LyricLine(4000, "late")),
            LrclibWordTimings.parse(doc),
        )
        // Each of these parses to an empty list: a version written as a bare number, a document
        // whose only line loses its words, and a document using a YAML anchor and alias.
        val rejected = listOf(
            doc.replace("\"1.0\"", "1.0"),
            "version: \"1.0\"\nlines: [{text: bad, start_ms: 1, words: [{text: ba, start_ms: 1}]}]",
            "version: \"1.0\"\nw: &w [{text: a, start_ms: 1}]\nlines: [{text: a, start_ms: 1, words: *w}]",
        )
        rejected.forEach { assertEquals(emptyList<LyricLine>(), LrclibWordTimings.parse(it)) }
    }

    @Test
    fun appleSearchKeepsSongsMarkedWithLyricsOnce() {
        fun item(kind: String, title: String, rest: String) = """{"contentDescriptor":{"kind":"$kind"},"title":"$title",$rest}"""
        val items = listOf(
            item("song", " T1 ", """"subheadline":"Lyrics: la","subtitleLinks":[{"title":"A"},{"title":"B"}]"""),
            item("song", "T2", """"tertiaryLinks":[{"title":"  lyrics: x"}],"subtitle":"Song · C""""),
            item("song", "t1", """"subheadline":"LYRICS:","subtitleLinks":[{"title":"a"},{"title":"b"}]"""),
            item("song", "T3", """"subheadline":"Song","subtitle":"Song · D""""),
            item("album", "T4", """"subheadline":"Lyrics: x","subtitle":"Album · E""""),
        )
        val html = """<script type="application/json" id="serialized-server-data">{"data":[{"data":{"sections":[{"items":[${items.joinToString(",")}]}]}}]}</script>"""
        // T1 is kept with its artists joined as "A, B". "t1" with artists a and b is dropped as a
        // repeat, and matching there ignores case. T2's lyrics marker comes from a padded
        // lowercase tertiary link, and its artist comes from the subtitle after "Song · ". T3 has
        // no marker and T4 is an album, so neither is kept. A page without the data script throws
        // IOException.
        assertEquals(listOf(LyricsMatch("T1", "A, B"), LyricsMatch("T2", "C")), LyricsSearch.parse(html))
        assertThrows(IOException::class.java) { LyricsSearch.parse("<html></html>") }
    }
}
