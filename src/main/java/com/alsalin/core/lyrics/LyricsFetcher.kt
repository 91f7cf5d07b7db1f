package com.alsalin.core.lyrics

import com.alsalin.core.model.SongInfo
import com.alsalin.core.net.HttpClient
import com.alsalin.core.net.textOrNull
import com.alsalin.core.util.JsonUtil
import com.alsalin.core.util.LoggerHandle
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Fetches lyrics: LRCLIB exact lookup -> LRCLIB search -> Bini synced-lyrics
 * relay as fallback. Synced or instrumental results are preferred over plain text.
 */
object LyricsFetcher {

    private const val LRCLIB = "https://lrclib.net/api"
    private val http = HttpClient(
        retries = 1,
        headers = mapOf("User-Agent" to "XXWMusic/1.0 (https://github.com/xxw-product/xxw-music)"),
        timeoutSeconds = 5,
    )
    /** Bini synced lyrics. */
    internal val syncedSources = SyncedLyricsSources { url, query ->
        http.get(url, query)?.use { it.textOrNull() }
    }

    /** Simple bounded in-memory cache so repeated switches don't re-hit the network. */
    private val cache = ConcurrentHashMap<String, Lyrics>()

    // [mm:ss.xx] or [mm:ss] tags inside an LRC line.
    private val TIME_TAG = Regex("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]")

    /**
     * Run lookup tasks left → right, **in order**, and return the first source
     * that yields real (synced or instrumental) lyrics.
     *
     * [fallback] is consulted **only after every task has finished** and none
     * returned anything. Non-synced results (plain text-only entries) are *not*
     * returned immediately; the first one is kept as the result when no task
     * delivers synced or instrumental lyrics.
     */
    internal suspend fun firstAvailable(
        tasks: List<() -> Lyrics?>,
        fallback: suspend () -> Lyrics? = { null },
    ): Lyrics? {
        var plain: Lyrics? = null
        for (task in tasks) {
            // Tasks block, so cancellation is checked between them and a cancelled fetch stops
            // before the next request.
            currentCoroutineContext().ensureActive()
            val r = task() ?: continue
            if (r.isBlank) continue
            // Synced or instrumental results stop the loop at once. Plain text is kept only if it
            // is the first one seen.
            if (r.hasTimings || r.isInstrumental) return r
            if (plain == null) plain = r
        }
        // Every task finished with no synced/instrumental hit — use plain text or the fallback.
        return plain ?: fallback()
    }

    /**
     * All lookups run on the IO dispatcher. Tries each variant of the cleaned
     * title in order and returns the first real hit.
     */
    suspend fun fetch(song: SongInfo, logger: LoggerHandle = LoggerHandle.SILENT): Lyrics? =
        withContext(Dispatchers.IO) {
            val title = song.songName?.trim().orEmpty()
            val artist = song.singers?.trim().orEmpty()
            // Without a title no query can be built, so nothing is fetched or cached.
            if (title.isEmpty()) return@withContext null
            val queries = LyricQueries.forSong(song)
            val primary = queries.firstOrNull()
                ?: return@withContext null

            // Album and duration are part of the key, so different releases of the same title
            // don't share cached lyrics.
            val cacheKey = "$primary:${song.album}:${song.durationSeconds}"
            cache[cacheKey]?.let { return@withContext it }

            // 1. LRCLIB exact lookup for the first two query variants.
            val exactTasks = queries.take(2).map { q ->
                { lrcLibExact(q.title, q.artist, song) }
            }
            // 2. LRCLIB search for every query variant.
            val lrclibTasks = exactTasks + queries.map { q ->
                { lrcLibSearch(q.title, q.artist, song) }
            }
            // 3. Synced lyrics from the Bini relay when LRCLIB has nothing.
            val result = firstAvailable(tasks = lrclibTasks) {
                // Bini is reached only when no LRCLIB task returned even plain text.
                queries.firstNotNullOfOrNull { q ->
                    currentCoroutineContext().ensureActive()
                    syncedSources.bini(q, song)
                }
            }

            if (result == null) {
                logger.info("LyricsFetcher >>> nothing found for $artist - $title")
            } else {
                // When the cache reaches 128 entries it is emptied entirely rather than evicting
                // single entries, which keeps its size bounded. Only non-null results are cached,
                // so a miss is retried on the next call.
                if (cache.size >= 128) cache.clear()
                cache[cacheKey] = result
            }
            result
        }

    /** LRCLIB exact lookup (signature match). */
    private fun lrcLibExact(title: String, artist: String, song: SongInfo): Lyrics? {
        // The exact lookup needs an artist, so an empty artist skips it and leaves the search
        // tasks to run.
        if (artist.isBlank()) return null
        val params = buildMap {
            put("track_name", title)
            put("artist_name", artist)
            // A literal "NULL" album string is omitted, the same as a blank one.
            song.album?.takeIf { it.isNotBlank() && it != "NULL" }?.let { put("album_name", it) }
            // Only send a duration between 1 s and one hour.
            val dur = song.durationSeconds
            if (dur in 1L..3600L) put("duration", dur.toString())
        }
        val text = http.get("$LRCLIB/get", params)?.use { it.textOrNull() } ?: return null
        val obj = JsonUtil.parseObject(text) ?: return null
        return fromLrcLib(obj)
    }

    /**
     * LRCLIB search (looser, multiple candidates). Among related candidates,
     * prefers those with word timings, then those with the most lines.
     */
    private fun lrcLibSearch(title: String, artist: String, song: SongInfo): Lyrics? {
        val params = mapOf("track_name" to title, "artist_name" to artist)
        val text = http.get("$LRCLIB/search", params)?.use { it.textOrNull() } ?: return null
        val arr = JsonUtil.parse(text) as? JsonArray ?: return null
        val candidates = arr.filterIsInstance<JsonObject>()
            // Keep entries whose title and artist look related.
            .filter { obj -> relatedHit(obj, title, artist) }
            // …and whose duration is close enough (within 8 s).
            .filter { obj ->
                val durS = JsonUtil.long(obj, "duration") ?: 0L
                // A duration of 0 on either side is treated as unknown and does not exclude the
                // candidate.
                durS == 0L || song.durationSeconds == 0L ||
                    abs(durS - song.durationSeconds) <= 8L
            }
        // The sort is stable, so candidates that tie on both keys keep LRCLIB's response order.
        return candidates.mapNotNull { fromLrcLib(it) }
            .sortedWith(
                compareByDescending<Lyrics> { it.lines.any { ln -> ln.words.isNotEmpty() } }
                    .thenByDescending { it.lines.size },
            )
            .firstOrNull()
    }

    private fun relatedHit(item: JsonObject, title: String, artist: String): Boolean {
        val objTitle = JsonUtil.str(item, "trackName").orEmpty()
        val objArtist = JsonUtil.str(item, "artistName").orEmpty()
        return LyricQueries.matches(title, artist, objTitle, objArtist)
    }

    private fun fromLrcLib(o: JsonObject): Lyrics? {
        if (JsonUtil.bool(o, "instrumental") == true) {
            return Lyrics(plain = "Инструментал — текста нет", provider = "lrclib", isInstrumental = true)
        }
        val synced = JsonUtil.str(o, "syncedLyrics")
        val plain = JsonUtil.str(o, "plainLyrics")
        // Word timings live in `lyricsfile` with hasWordSync=true. When the flag
        // is explicitly false, no word grid exists, so skip the payload and any
        // word parsing.
        val wordSynced = if (JsonUtil.bool(o, "hasWordSync") != false)
            LrclibWordTimings.parse(JsonUtil.str(o, "lyricsfile"))
        else emptyList()
        // Word-level lines take precedence over line-level LRC timings.
        val lines = wordSynced.ifEmpty { parseLrc(synced) }
        return when {
            // The plain text is kept alongside the timed lines.
            lines.isNotEmpty() -> Lyrics(lines = lines, plain = plain, provider = "lrclib")
            !plain.isNullOrBlank() -> Lyrics(plain = plain.trim(), provider = "lrclib")
            else -> null
        }
    }

    /** Parse an LRC document into sorted [LyricLine]s. */
    fun parseLrc(raw: String?): List<LyricLine> {
        if (raw.isNullOrBlank()) return emptyList()
        val out = mutableListOf<LyricLine>()
        for (rawLine in raw.lineSequence()) {
            val tags = TIME_TAG.findAll(rawLine).toList()
            if (tags.isEmpty()) continue
            // The text is whatever follows the last tag, so repeated tags like
            // [00:10][00:40]chorus all carry "chorus".
            val text = rawLine.substring(tags.last().range.last + 1).trim()
            for (m in tags) {
                val min = m.groupValues[1].toLongOrNull() ?: continue
                val sec = m.groupValues[2].toLongOrNull() ?: 0
                val fracStr = m.groupValues[3]
                val frac = if (fracStr.isEmpty()) 0L
                else fracStr.take(3).padEnd(3, '0').toLongOrNull() ?: 0
                // Each tag becomes its own line with the shared text. For example, [01:02.5] gives
                // 60000 + 2000 + 500 = 62500 ms, and a fraction of "45" is padded to 450 ms.
                out += LyricLine(timeMs = min * 60_000 + sec * 1000 + frac, text = text)
            }
        }
        // A following empty line with a later time T' ends the current line: endMs = T'.
        val sorted = out.sortedBy { it.timeMs }
        return sorted.mapIndexedNotNull { i, line ->
            val next = sorted.getOrNull(i + 1)
            when {
                // Empty entries are removed only after the preceding line has used them to set its
                // endMs.
                line.text.isEmpty() -> null // drop the “close” markers
                // An empty-text entry at the same timestamp does not close the line; only a
                // strictly later one sets endMs.
                next != null && next.text.isEmpty() && next.timeMs > line.timeMs ->
                    line.copy(endMs = next.timeMs)
                else -> line
            }
        }
    }
}
