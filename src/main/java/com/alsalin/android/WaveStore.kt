/*
 * Keeps per-recording listening signals, per-genre coefficients, a generation counter and the last
 * seed keys in private SharedPreferences. Every record method goes through mutate. It reads the
 * whole JSON list with listening(), applies one transform to the entry whose Wave.recordingKey
 * matches, moves that entry to the front, trims the list to MAX_SIGNALS and rewrites it with
 * write(). write() also caches the total play count. updateMetadata, prune and totalPlays read or
 * rewrite that same list, and reset wipes every key.
 */
package com.alsalin.android

import android.content.Context
import android.content.SharedPreferences

import com.alsalin.core.model.SongInfo

import org.json.JSONArray
import org.json.JSONObject

class WaveStore(context: Context) {
    private val prefs = context.getSharedPreferences("wave_prefs", Context.MODE_PRIVATE)

    /**
     * Yields one coefficient for each known genre id, and 0.6 for any genre never stored.
     */
    fun coefficients(): Map<String, Float> =
        Genres.byId.keys.associateWith { prefs.getFloat("coef_$it", 0.6f) }

    fun putCoefficient(id: String, value: Float) {
        // Unknown ids and NaN or infinite values are ignored. Other values are clamped, so 3.5 is
        // stored as 2.0 and -1 as 0.
        if (!Genres.byId.containsKey(id) || value.isNaN() || value.isInfinite()) return
        prefs.edit().putFloat("coef_$id", value.coerceIn(0f, 2f)).apply()
    }

    var generation: Int
        get() = prefs.getInt("generation", 0)
        set(value) {
            prefs.edit().putInt("generation", value).apply()
        }

    fun listening(): List<ListeningSignal> = runCatching {
        // The v3 list is used whenever it exists. The v2 list is read only until the first write,
        // which always stores v3. Malformed JSON makes runCatching return an empty list.
        val arr = JSONArray(prefs.getString(KEY_V3, null) ?: prefs.getString(KEY_V2, "[]").orEmpty())
        (0 until arr.length()).mapNotNull { index ->
            val item = arr.optJSONObject(index) ?: return@mapNotNull null
            val source = item.optString("source")
            // Blank ids become null, so entries written with an empty id come back without one.
            val id = item.optString("id").takeIf(String::isNotBlank)
            val song = SongInfo(
                source = source,
                identifier = id,
                songName = item.optString("title"),
                singers = item.optString("artist"),
                genre = item.optString("genre"),
                tags = item.optString("tags"),
                coverUrl = item.optString("cover").takeIf(String::isNotBlank),
            )
            // Direction is clamped to -1..1. Entries without "updated" fall back to their "at"
            // time.
            ListeningSignal(
                song = song,
                plays = item.optInt("plays"),
                completed = item.optInt("completed"),
                lastListenDirection = item.optInt("direction").coerceIn(-1, 1),
                skips = item.optInt("skips"),
                lastPlayedAt = item.optLong("at"),
                shortListens = item.optInt("short"),
                repeats = item.optInt("repeats"),
                likes = item.optInt("likes"),
                dislikes = item.optInt("dislikes"),
                playlistAdds = item.optInt("playlist"),
                libraryAdds = item.optInt("library"),
                libraryRemovals = item.optInt("removed"),
                updatedAt = item.optLong("updated", item.optLong("at")),
            )
        }
    }.getOrElse { emptyList() }

    /**
     * A skip adds one to skips and sets direction -1. Otherwise plays gets one more and direction
     * becomes 1. Both paths stamp now into lastPlayedAt and updatedAt.
     */
    fun record(song: SongInfo, skipped: Boolean = false) = mutate(song) { current ->
        val now = System.currentTimeMillis()
        if (skipped) {
            current.copy(skips = current.skips + 1, lastPlayedAt = now, lastListenDirection = -1, updatedAt = now)
        } else {
            current.copy(plays = current.plays + 1, lastPlayedAt = now, lastListenDirection = 1, updatedAt = now)
        }
    }

    fun recordListen(song: SongInfo, playedMs: Long, durationMs: Long) {
        val now = System.currentTimeMillis()
        // When the player reports no length, the song's own duration is used. If both are zero,
        // the length counts as unknown.
        val total = durationMs.takeIf { it > 0 } ?: song.durationSeconds * 1000L
        // For a 200000 ms track, completion starts at 170000 ms and a meaningful play at 100000
        // ms. With an unknown length only 60 s of play counts, and completion cannot happen.
        val completed = total > 0 && playedMs >= total * 0.85f
        val meaningful = if (total > 0) playedMs >= total * 0.5f else playedMs >= 60_000L
        mutate(song) { current ->
            val recentlyReplayed = current.lastPlayedAt > 0 && now - current.lastPlayedAt in 1..30 * 60 * 1000L
            if (completed) {
                current.copy(
                    plays = current.plays + 1,
                    completed = current.completed + 1,
                    lastPlayedAt = now,
                    lastListenDirection = 1,
                    repeats = current.repeats + if (recentlyReplayed) 1 else 0,
                    updatedAt = now,
                )
            } else if (meaningful) {
                current.copy(
                    plays = current.plays + 1,
                    lastPlayedAt = now,
                    lastListenDirection = 1,
                    repeats = current.repeats + if (recentlyReplayed) 1 else 0,
                    updatedAt = now,
                )
            } else {
                // Below the meaningful threshold the listen is a short listen, not a play, and
                // points the direction negative.
                current.copy(
                    lastPlayedAt = now,
                    shortListens = current.shortListens + 1,
                    lastListenDirection = -1,
                    updatedAt = now,
                )
            }
        }
    }

    fun recordSkip(song: SongInfo, playedMs: Long, durationMs: Long) {
        val now = System.currentTimeMillis()
        val duration = durationMs.takeIf { it > 0 } ?: song.durationSeconds * 1000L
        // For a 200 s track, stopping at 60 s is early because the cutoff is 70 s. Stopping at 100
        // s is a short listen, since it is under 120 s. At 130 s nothing changes.
        val early = playedMs < 15_000L || (duration > 0 && playedMs < duration * 0.35f)
        mutate(song) { current ->
            if (early) {
                // An early skip within 5 minutes of the last touch, on a song already skipped
                // before, counts as two skips.
                val quickRepeat = current.lastPlayedAt > 0 && now - current.lastPlayedAt < 5 * 60 * 1000L && current.skips > 0
                current.copy(
                    skips = current.skips + if (quickRepeat) 2 else 1,
                    lastPlayedAt = now,
                    lastListenDirection = -1,
                    updatedAt = now,
                )
            } else if (duration > 0 && playedMs < duration * 0.6f) {
                current.copy(
                    shortListens = current.shortListens + 1,
                    lastPlayedAt = now,
                    lastListenDirection = -1,
                    updatedAt = now,
                )
            } else {
                // Late skips still pass through mutate, so the entry moves to the front and is
                // rewritten unchanged.
                current
            }
        }
    }

    fun recordLike(song: SongInfo) = mutate(song) {
        // Likes act as a flag, not a count. Liking sets 1 and clears dislikes, while dislikes pile
        // up.
        it.copy(likes = 1, dislikes = 0, updatedAt = System.currentTimeMillis())
    }

    fun recordUnlike(song: SongInfo) = mutate(song) {
        it.copy(likes = 0, updatedAt = System.currentTimeMillis())
    }

    fun recordDislike(song: SongInfo) = mutate(song) {
        it.copy(dislikes = it.dislikes + 1, updatedAt = System.currentTimeMillis())
    }

    fun recordPlaylistAdd(song: SongInfo) = mutate(song) {
        it.copy(playlistAdds = it.playlistAdds + 1, updatedAt = System.currentTimeMillis())
    }

    fun recordLibraryAdd(song: SongInfo) = mutate(song) {
        it.copy(libraryAdds = it.libraryAdds + 1, updatedAt = System.currentTimeMillis())
    }

    fun recordLibraryRemove(song: SongInfo) = mutate(song) {
        it.copy(libraryRemovals = it.libraryRemovals + 1, updatedAt = System.currentTimeMillis())
    }

    @Synchronized
    fun updateMetadata(song: SongInfo) {
        val key = Wave.recordingKey(song)
        var changed = false
        // Every entry with the same key takes genre and tags from the given song. It keeps its old
        // cover when the new one is null.
        val updated = listening().map { current ->
            if (Wave.recordingKey(current.song) != key) return@map current
            val next = current.song.copy(
                genre = song.genre,
                tags = song.tags,
                coverUrl = song.coverUrl ?: current.song.coverUrl,
            )
            if (next == current.song) current else current.copy(song = next).also { changed = true }
        }
        // The list is rewritten only when at least one entry actually differed.
        if (changed) write(updated)
    }

    fun penalties(now: Long = System.currentTimeMillis()) = Wave.penalties(listening(), now)

    @Synchronized
    fun totalPlays(): Int {
        // Returns the total cached by write() when present. Otherwise it sums plays, shortListens
        // and skips once and caches the result.
        if (prefs.contains(KEY_TOTAL)) return prefs.getInt(KEY_TOTAL, 0)
        val total = listening().sumOf { it.plays + it.shortListens + it.skips }
        prefs.edit().putInt(KEY_TOTAL, total).apply()
        return total
    }
    /** Discards signals with a zero raw score whose decay has dropped to 0.05 or below. */
    @Synchronized
    fun prune(now: Long = System.currentTimeMillis()) {
        val current = listening()
        val kept = current.filter { signal ->
            val updated = maxOf(signal.lastPlayedAt, signal.updatedAt)
            val elapsed = now - updated
            Wave.rawScore(signal) != 0f || Wave.decay(elapsed) > 0.05f
        }
        // The list is written only when something was dropped.
        if (kept.size != current.size) write(kept)
    }

    @Synchronized
    private fun mutate(song: SongInfo, transform: (ListeningSignal) -> ListeningSignal) {
        val current = listening()
        val key = Wave.recordingKey(song)
        // A new recording starts from a default signal with only song and updatedAt set.
        val previous = current.firstOrNull { Wave.recordingKey(it.song) == key }
            ?: ListeningSignal(
                song = song,
                updatedAt = System.currentTimeMillis(),
            )
        // The stored song keeps its existing metadata. The incoming song only supplies a cover
        // when none is stored.
        val changed = transform(previous).copy(
            song = previous.song.copy(coverUrl = previous.song.coverUrl ?: song.coverUrl),
        )
        // The most recently touched entry comes first, so take(MAX_SIGNALS) drops the
        // oldest-touched entries beyond 500.
        val updated = (listOf(changed) + current.filterNot { Wave.recordingKey(it.song) == key }).take(MAX_SIGNALS)
        write(updated)
    }

    private fun write(signals: List<ListeningSignal>) {
        val arr = JSONArray()
        signals.forEach { signal ->
            arr.put(
                JSONObject()
                    .put("source", signal.song.source)
                    .put("id", signal.song.identifier ?: signal.song.songName ?: "")
                    .put("title", signal.song.songName ?: "")
                    .put("artist", signal.song.singers ?: "")
                    .put("genre", signal.song.genre ?: "")
                    .put("tags", signal.song.tags ?: "")
                    .put("cover", signal.song.coverUrl ?: "")
                    .put("plays", signal.plays)
                    .put("completed", signal.completed)
                    .put("direction", signal.lastListenDirection)
                    .put("skips", signal.skips)
                    .put("short", signal.shortListens)
                    .put("repeats", signal.repeats)
                    .put("likes", signal.likes)
                    .put("dislikes", signal.dislikes)
                    .put("playlist", signal.playlistAdds)
                    .put("library", signal.libraryAdds)
                    .put("removed", signal.libraryRemovals)
                    .put("at", signal.lastPlayedAt)
                    .put("updated", signal.updatedAt),
            )
        }
        val total = signals.sumOf { it.plays + it.shortListens + it.skips }
        // Storing under KEY_V3 means the v2 list is never read again. The total is stored
        // alongside it for totalPlays.
        prefs.edit().putString(KEY_V3, arr.toString()).putInt(KEY_TOTAL, total).apply()
    }

    /** Remembers which recordings seeded the last wave, as their recording keys. */
    fun saveSeeds(seeds: List<SongInfo>) {
        // Stored as a set, so order and duplicate keys are lost.
        prefs.edit().putStringSet(KEY_SEEDS, seeds.mapTo(HashSet()) { Wave.recordingKey(it) }).apply()
    }

    @Synchronized
    fun reset() {
        // Clears every key in these preferences, including coefficients, generation, seeds, the
        // cached total and any v2 list.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_V2 = "listening_v2"
        const val KEY_V3 = "listening_v3"
        const val KEY_TOTAL = "listening_total"
        const val KEY_SEEDS = "wave_seeds"
        const val MAX_SIGNALS = 500
    }
}
