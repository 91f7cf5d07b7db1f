/*
 * Checks that likes and playlists written by one LibraryStore are read back by a second instance
 * built on the same context, so both persist beyond the object that saved them.
 */
package com.alsalin.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.alsalin.core.model.SongInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val song = SongInfo(source = "DeezerMusicClient", identifier = "42", songName = "Кино", singers = "Группа")

    @Test
    fun likesAndPlaylistsOutliveTheStore() {
        val store = LibraryStore(context)
        assertTrue(store.addLike(song))
        store.savePlaylists(listOf(MusicPlaylist("p1", "Дорога", listOf(song), syncUrl = "https://example.org/p", lastSyncedAt = 7L)))

        // The second store must return what the first saved, including the playlist's sync URL and
        // last sync time.
        val reopened = LibraryStore(context)
        assertTrue(reopened.isLiked(song.key()))
        val playlist = reopened.playlists().single()
        assertEquals(listOf("p1", "Дорога", "https://example.org/p"), listOf(playlist.id, playlist.name, playlist.syncUrl))
        assertEquals(7L, playlist.lastSyncedAt)
        // Tracks are matched by key rather than by whole SongInfo values.
        assertEquals(listOf(song.key()), playlist.tracks.map { it.key() })
    }
}
