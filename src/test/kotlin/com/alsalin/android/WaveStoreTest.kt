/*
 * Records one listen and one skip through a single WaveStore, then reads them back through new
 * instances to check the counts were kept. The listen is 190 of 200 seconds, and counts as one
 * play and one completion with no skips. The skip is 5 of 200 seconds, and counts as one skip and
 * no play. totalPlays is expected to be 2 for these two recordings, even though only the first
 * adds to plays.
 */
package com.alsalin.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alsalin.core.model.SongInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WaveStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun listensAndSkipsAreRecordedAndKept() {
        val heard = SongInfo(source = "DeezerMusicClient", identifier = "1", songName = "Звезда", singers = "Кино")
        val skipped = SongInfo(source = "DeezerMusicClient", identifier = "2", songName = "Другая", singers = "Кто-то")
        WaveStore(context).apply {
            recordListen(heard, playedMs = 190_000, durationMs = 200_000)
            recordSkip(skipped, playedMs = 5_000, durationMs = 200_000)
        }

        // Keyed by song identifier, so each song's signal can be looked up directly whatever order
        // listening returns.
        val signals = WaveStore(context).listening().associateBy { it.song.identifier }
        assertEquals(listOf(1, 1, 0), signals.getValue("1").let { listOf(it.plays, it.completed, it.skips) })
        assertEquals(listOf(0, 1), signals.getValue("2").let { listOf(it.plays, it.skips) })
        assertEquals(2, WaveStore(context).totalPlays())
    }
}
