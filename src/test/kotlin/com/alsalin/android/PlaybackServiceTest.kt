/*
 * Drives PlaybackService through a Media3 MediaBrowser: tracks liked on the app's shared view
 * model appear under the likes node, choosing one starts it in both the model and the player, and
 * skipping moves to another track.
 */
package com.alsalin.android

import androidx.media3.session.MediaBrowser
import androidx.test.core.app.ApplicationProvider
import com.alsalin.core.model.SongInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubProxy

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AlsalinApplication>()

    /** A media browser sees the liked tracks in the car tree, plays one and skips to the next. */
    @Test
    fun browserListsLikesPlaysAndSkips() {
        // The proxy port is set before any client is built, so the test's HTTP traffic goes
        // through StubProxy.
        MusicProxySelector.usePort(StubProxy.start())
        val model = app.acquireMusic()
        val songs = (1..3).map {
            SongInfo(
                source = "SoundCloudMusicClient", identifier = "tone$it", songName = "Тон $it", singers = "Стенд",
                downloadUrl = "https://cdn.example/audio/tone$it.wav",
            )
        }
        songs.forEach(model::toggleLike)
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        // PlayerHolder.session exists once the service is created; idleFor yields the browser from
        // its asynchronous builder.
        val browser = idleFor(MediaBrowser.Builder(app, requireNotNull(PlayerHolder.session).token).buildAsync())

        val likes = idleFor(browser.getChildren("likes", 0, 50, null)).value.orEmpty()
        assertEquals(setOf("Тон 1", "Тон 2", "Тон 3"), likes.map { it.mediaMetadata.title.toString() }.toSet())

        // The likes were compared only as a set above, so the track is picked by title rather than
        // by position.
        browser.setMediaItem(likes.first { it.mediaMetadata.title == "Тон 2" })
        browser.prepare()
        browser.play()
        val player = requireNotNull(PlayerHolder.player)
        idleUntil { model.state.value.player.song?.identifier == "tone2" && player.isPlaying }
        assertEquals(R.drawable.ic_xxw_media, shadowOf(service).lastForegroundNotification?.smallIcon?.resId)

        browser.seekToNext()
        // This checks only that playback moved away from tone2, not which track follows it.
        idleUntil { model.state.value.player.song?.identifier != "tone2" && player.isPlaying }
        browser.release()
    }
}
