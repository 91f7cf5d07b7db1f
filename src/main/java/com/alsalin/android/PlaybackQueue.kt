/*
 * Keeps a song queue as three collections. One is a play order that may be shuffled, and index
 * points into it. One is an unshuffled order that shuffle-off restores. The last is a history of
 * played songs capped at HISTORY_LIMIT. Every lookup, dedup and replacement matches songs by keyOf
 * rather than by object equality. Shuffling only reorders the play order, and turning shuffle off
 * copies the unshuffled order back and finds the current song again.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlin.random.Random

class PlaybackQueue(
    songs: List<SongInfo> = emptyList(),
    index: Int = -1,
    shuffle: Boolean = false,
    history: List<SongInfo> = emptyList(),
    private val random: Random = Random.Default,
) {
    // Play order (shuffled when shuffle is on)
    private val order = songs.toMutableList()
    // Original, unshuffled order used to restore when shuffle is turned off
    private val natural = songs.toMutableList()
    private val played = ArrayDeque(history)

    /**
     * Out-of-range start positions are clamped, so with 3 songs an index of 7 becomes 2; an empty
     * queue always starts at -1.
     */
    var index = if (order.isEmpty()) -1 else index.coerceIn(0, order.lastIndex)
        private set

    var shuffle = shuffle
        private set

    init {
        // Shuffling with keepCurrent moves the current song to the front, so index becomes 0 here.
        if (shuffle && order.size > 1) applyShuffle(keepCurrent = true)
    }

    val items: List<SongInfo> get() = order
    val size: Int get() = order.size
    val current: SongInfo? get() = order.getOrNull(index)
    val historyItems: List<SongInfo> get() = played.toList()
    fun isEmpty(): Boolean = order.isEmpty()

    /**
     * Songs without an identifier fall back to their name, so two different songs with the same
     * source and name count as one.
     */
    fun keyOf(song: SongInfo): String = "${song.source}:${song.identifier ?: song.songName}"

    fun setQueue(songs: List<SongInfo>, at: Int) {
        order.clear(); natural.clear()
        val seen = mutableSetOf<String>()
        // seen.add returns false for a repeated key, so only the first copy is kept and at indexes
        // the deduplicated list.
        order += songs.filter { seen.add(keyOf(it)) }
        natural += order
        index = if (order.isEmpty()) -1 else at.coerceIn(0, order.lastIndex)
        if (shuffle && order.size > 1) {
            val current = order.getOrNull(index)
            // keepCurrent is false here, so the selected song is shuffled like the rest and must
            // be found again by key; coerceAtLeast turns a miss into 0.
            applyShuffle(keepCurrent = false)
            // Keep pointing at the selected song after shuffling
            if (current != null) {
                index = order.indexOfFirst { keyOf(it) == keyOf(current) }.coerceAtLeast(0)
            }
        }
    }

    fun playAt(position: Int): SongInfo? = if (position in order.indices) { index = position; order[position] } else null

    fun play(song: SongInfo): SongInfo {
        val target = keyOf(song)
        var i = order.indexOfFirst { keyOf(it) == target }
        // A song not yet queued is appended to both orders and becomes current.
        if (i < 0) { order += song; natural += song; i = order.lastIndex }
        index = i
        return order[index]
    }

    fun markPlayed(song: SongInfo) {
        // Skips a repeat of the latest entry, then drops the oldest entries beyond the limit.
        if (played.lastOrNull()?.let { keyOf(it) == keyOf(song) } == true) return
        played.addLast(song)
        while (played.size > HISTORY_LIMIT) played.removeFirst()
    }

    fun next(automatic: Boolean = false, repeatOne: Boolean = false, wrap: Boolean = true): SongInfo? {
        if (order.isEmpty()) return null
        // Repeat-one only holds for automatic advances; a manual skip still moves on.
        if (automatic && repeatOne) return order.getOrNull(index)
        if (!wrap && index == order.lastIndex) return null
        // With 3 songs, index 2 wraps to 0, and an unset index of -1 starts at 0.
        index = if (index < 0) 0 else (index + 1) % order.size
        return order[index]
    }

    fun previous(): SongInfo? {
        if (played.isEmpty()) return order.getOrNull(index)
        val current = this.current ?: played.last()
        // The latest history entry is the song now playing, so it is popped to expose the one
        // before it.
        if (keyOf(played.last()) == keyOf(current)) played.removeLast()
        // With nothing earlier, the popped song is pushed back and playback stays where it is.
        val previous = played.lastOrNull() ?: run {
            played.addLast(current)
            return order.getOrNull(index)
        }
        var i = order.indexOfFirst { keyOf(it) == keyOf(previous) }
        if (i < 0) {
            i = (index + 1).coerceIn(0, order.size)
            order.add(i, previous)
            i = (index + 1).coerceIn(0, order.lastIndex)
        }
        index = i
        return previous
    }

    fun insertNext(song: SongInfo): Int {
        if (order.isEmpty()) {
            order += song; natural += song; index = 0; return 0
        }
        val existing = order.indexOfFirst { keyOf(it) == keyOf(song) }
        if (existing >= 0 && existing == index) return index
        if (existing >= 0) order.removeAt(existing)
        // Removing a song placed before the current one shifts the current one down. For example,
        // with index 3 and the song at 1, index becomes 2 and the song is reinserted at 3.
        if (existing in 0..index) index--
        val insertAt = (index + 1).coerceIn(0, order.size)
        order.add(insertAt, song)
        // The unshuffled order only gains songs it lacks, so moving an existing song leaves it
        // untouched.
        if (natural.none { keyOf(it) == keyOf(song) }) natural += song
        return insertAt
    }

    fun append(songs: List<SongInfo>) {
        val fresh = songs.filter { candidate -> order.none { keyOf(it) == keyOf(candidate) } }
        if (fresh.isEmpty()) return
        val hadCurrent = current != null
        if (order.isEmpty()) index = 0
        order += fresh
        natural += fresh
        if (shuffle) applyShuffle(keepCurrent = hadCurrent)
    }

    fun removeAt(position: Int): SongInfo? {
        if (position !in order.indices) return null
        val removed = order.removeAt(position)
        natural.removeAll { keyOf(it) == keyOf(removed) }
        when {
            order.isEmpty() -> index = -1
            // Removing the current song keeps the index, which now names the following song, or
            // the last one when the tail was removed.
            position < index -> index--
            position == index -> index = index.coerceAtMost(order.lastIndex)
        }
        return removed
    }

    fun move(from: Int, to: Int): Boolean {
        if (from !in order.indices || to !in order.indices || from == to) return false
        val song = order.removeAt(from)
        order.add(to, song)
        when {
            from == index -> index = to
            from < index && to >= index -> index--
            from > index && to <= index -> index++
        }
        natural.removeAll { keyOf(it) == keyOf(song) }
        natural.add(to.coerceIn(0, natural.size), song)
        return true
    }

    fun replace(song: SongInfo): Boolean {
        var changed = false
        listOf(order, natural).forEach { list ->
            val i = list.indexOfFirst { keyOf(it) == keyOf(song) }
            if (i >= 0) { list[i] = song; changed = true }
        }
        // The history deque is rebuilt in the same order, with matching entries swapped for the
        // new object.
        if (played.any { keyOf(it) == keyOf(song) }) {
            val updated = played.map { if (keyOf(it) == keyOf(song)) song else it }
            played.clear(); updated.forEach(played::addLast); changed = true
        }
        return changed
    }

    fun switchVersion(original: SongInfo, selected: SongInfo) {
        listOf(order, natural).forEach { list ->
            val i = list.indexOfFirst { keyOf(it) == keyOf(original) }
            if (i >= 0) list[i] = selected
        }
    }

    fun clear() { order.clear(); natural.clear(); index = -1 }
    fun clearHistory() { played.clear() }

    fun setShuffle(enabled: Boolean) {
        if (shuffle == enabled) return
        shuffle = enabled
        if (enabled) applyShuffle(keepCurrent = true) else {
            val current = this.current
            order.clear(); order += natural
            // The unshuffled order is restored and the current song is located in it again by key.
            index = if (current == null) -1 else order.indexOfFirst { keyOf(it) == keyOf(current) }
        }
    }

    // Shuffles the queue; when keepCurrent is set the current song is moved to the front
    private fun applyShuffle(keepCurrent: Boolean) {
        val current = if (keepCurrent) this.current else null
        val rest = order.filterNot { current != null && keyOf(it) == keyOf(current) }.shuffled(random)
        order.clear()
        current?.let(order::add)
        order += rest
        // Without a kept song, no position is current, so index is reset to -1.
        index = if (current == null) -1 else 0
    }

    private companion object { const val HISTORY_LIMIT = 60 }
}
