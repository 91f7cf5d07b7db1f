/*
 * Fetches time-synced lyrics by querying a metadata API, keeping results whose title and artist
 * match and ranking them by closeness of duration, then downloading a TTML document from lrc.red
 * and parsing it into timed lines. The injected `get` performs every HTTP request, and a null from
 * it ends that attempt. `bini` tries candidates in order and returns the first that parses, while
 * `parseTtml` relies on `parseTime` for begin and end offsets.
 */
package com.alsalin.core.lyrics

import com.alsalin.core.model.SongInfo
import com.alsalin.core.util.JsonUtil
import java.net.URI
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Direct synced-lyric sources. Today that is the two-step BiniLyrics API
 * ([lyrics-api.binimum.org] for metadata, then a `lrc.red` TTML URL from its response).
 */
class SyncedLyricsSources(
  private val get: (String, Map<String, String>) -> String?,
) {
  fun bini(query: LyricQuery, song: SongInfo): Lyrics? {
    val params = mutableMapOf("track" to query.title, "artist" to query.artist)
    // Duration is sent only when known, meaning positive.
    if (song.durationSeconds > 0) params["duration"] = song.durationSeconds.toString()
    val body = get("https://lyrics-api.binimum.org/", params) ?: return null
    val json = JsonUtil.parseObject(body) ?: return null
    val results = (json["results"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
      .filter { item ->
        val track = JsonUtil.str(item, "track_name").orEmpty()
        val artist = JsonUtil.str(item, "artist_name").orEmpty()
        LyricQueries.matches(query.title, query.artist, track, artist)
      }
      .sortedBy { abs((JsonUtil.long(it, "duration") ?: song.durationSeconds) - song.durationSeconds) }
    results.take(MAX_BINI_CANDIDATES).forEach { item ->
      val dur = JsonUtil.long(item, "duration") ?: 0L
      // Example: 200s against 209s differs by 9 and is skipped; an unknown duration on either side
      // bypasses the check.
      if (dur > 0 && song.durationSeconds > 0 && abs(dur - song.durationSeconds) > 8) return@forEach
      val raw = JsonUtil.str(item, "lyricsUrl") ?: return@forEach
      val uri = runCatching { URI(raw) }.getOrNull()
      // Only plain https URLs on lrc.red are fetched.
      if (uri == null || uri.scheme != "https" || uri.host != "lrc.red" || uri.userInfo != null) return@forEach
      val ttml = get(raw, emptyMap()) ?: return@forEach
      // This returns from `bini` itself, so later candidates are not fetched.
      parseTtml(ttml)?.let { return it }
    }
    return null
  }

  companion object {
    private const val MAX_BINI_CANDIDATES = 2

    internal fun parseTime(raw: String): Long? = runCatching {
      val t = raw.trim()
      val seconds = when {
        // "ms" is tested before "s" because it also ends in s; "1:02.5" folds to 62.5s, giving
        // 62500.
        t.endsWith("ms") -> t.dropLast(2).toDouble() / 1000.0
        t.endsWith("s") -> t.dropLast(1).toDouble()
        else -> t.split(':').fold(0.0) { acc, part -> acc * 60.0 + part.toDouble() }
      }
      // Values that are negative, not finite or above 24 hours yield null, which drops that line.
      if (!seconds.isFinite() || seconds < 0.0 || seconds > 24.0 * 60.0 * 60.0) null
      else (seconds * 1000.0).toLong()
    }.getOrNull()

    internal fun parseTtml(xml: String): Lyrics? {
      // Documents declaring a doctype are rejected outright.
      if (xml.contains("<!DOCTYPE", ignoreCase = true)) return null
      val doc = Jsoup.parse(xml, "", Parser.xmlParser())
      val lines = doc.allElements
        .filter { it.tagName().substringAfter(':') == "p" }
        .mapNotNull { p ->
          val time = parseTime(p.attr("begin")) ?: return@mapNotNull null
          // Preserve inline <span> karaoke phrases rather than dropping them.
          val text = p.wholeText().trim()
          val end = parseTime(p.attr("end")).takeIf { it != null && it > time }
          if (text.isBlank()) null else LyricLine(time, text, end)
        }
        .sortedBy { it.timeMs }
      // Returning null lets `bini` try its next candidate.
      if (lines.isEmpty()) return null
      return Lyrics(lines, provider = "BiniLyrics · lrc.red")
    }
  }
}
