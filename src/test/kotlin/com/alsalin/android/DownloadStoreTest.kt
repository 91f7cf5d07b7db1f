/*
 * Checks that DownloadStore measures its byte limit against the entries added to it, and that
 * clearing covers or all downloads deletes the listed files and reports the bytes freed.
 */
package com.alsalin.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = DownloadStore(context)

    /**
     * Writes a zero-filled file of the given size in filesDir, so each entry points at a real file
     * whose length matches the size passed with it.
     */
    private fun file(name: String, bytes: Int) = File(context.filesDir, name).apply { writeBytes(ByteArray(bytes)) }

    @Test
    fun theLimitCountsStoredFiles() {
        store.setLimitBytes(500 * DownloadStore.MB)
        store.add(DownloadEntry("a", file("a.mp3", 1024).path, 1024))
        // A 500 MB limit with one 1024-byte entry leaves exactly 500 MB minus 1024, and canFit
        // accepts that amount but not the full 500 MB.
        assertEquals(500 * DownloadStore.MB - 1024, store.availableBytes())
        assertTrue(store.canFit(500 * DownloadStore.MB - 1024))
        assertFalse(store.canFit(500 * DownloadStore.MB))
        // A limit of zero makes availableBytes return null instead of a number.
        store.setLimitBytes(0L)
        assertNull(store.availableBytes())
    }

    @Test
    fun clearingDeletesTheFiles() {
        val audio = file("b.mp3", 2048)
        val cover = file("b.jpg", 100)
        store.add(DownloadEntry("b", audio.path, 2048, cover.path, 100))
        // Only the 100-byte cover is removed, so usedBytes still counts the 2048-byte audio.
        assertEquals(100L, store.clearCoversStorage())
        assertFalse(cover.exists())
        assertEquals(2048L, store.usedBytes())
        assertEquals(2048L, store.clearAllDownloads())
        assertFalse(audio.exists())
        assertTrue(store.entries().isEmpty())
    }
}
