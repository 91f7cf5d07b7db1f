/*
 * Exercises PlaybackQueue on the plain JVM: order with wrap-around, shuffle that puts the current
 * song first and undoes to the original order, history for previous, and inserts that keep the
 * current song.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test

class PlaybackQueueTest {
    private val songs = (1..5).map { SongInfo(source = "DeezerMusicClient", identifier = "$it", songName = "Song $it") }

    @Test
    fun playsInOrderAndWraps() {
        // The trailing copy of songs[0] is dropped, so items equal the five songs; from index 3,
        // next gives songs[4], then wraps to songs[0].
        val queue = PlaybackQueue().apply { setQueue(songs + songs[0], 3) }
        assertEquals(songs, queue.items)
        assertEquals(songs[4], queue.next())
        assertEquals(songs[0], queue.next())
        assertEquals(null, PlaybackQueue(songs, index = 4).next(wrap = false))
    }

    @Test
    fun shuffleKeepsTheCurrentSongAndUndoes() {
        // The seeded Random(7) makes the shuffled order the same on every run.
        val queue = PlaybackQueue(songs, index = 2, random = Random(7))
        queue.setShuffle(true)
        assertEquals(songs[2], queue.items.first())
        assertEquals(songs.toSet(), queue.items.toSet())
        queue.setShuffle(false)
        assertEquals(songs, queue.items)
        assertEquals(songs[2], queue.current)
    }

    @Test
    fun previousGoesBackThroughHistory() {
        val queue = PlaybackQueue(songs, index = 0)
        // Songs passed to markPlayed form the history; previous then returns to songs[0] at index
        // 0.
        queue.markPlayed(songs[0])
        queue.markPlayed(queue.next()!!)
        assertEquals(listOf(songs[0], songs[1]), queue.historyItems)
        assertEquals(songs[0], queue.previous())
        assertEquals(0, queue.index)
    }

    @Test
    fun queueingKeepsTheCurrentSong() {
        val queue = PlaybackQueue(songs.take(3), index = 1, random = Random(7))
        assertEquals(1, queue.insertNext(songs[1]))
        assertEquals(songs[1], queue.current)
        queue.setShuffle(true)
        queue.append(songs.drop(3))
        assertEquals(songs[1], queue.current)
        assertEquals(songs.toSet(), queue.items.toSet())
    }
}
