/*
 * Drives SearchViewModel end to end under Robolectric: each test calls the model's actions, then
 * waits on its state until a condition holds before checking results, the shared player in
 * PlayerHolder and the library. The private find and playing extensions wrap the two waits used
 * most, search-then-settle and wait-until-playing. Persistence is checked against the view model
 * that VmTest.renew returns, so the source selection, follows, likes, playlists and playback
 * session must all survive that call. PlayerHolder.player is read only after playback has started,
 * where each test requires it to be non-null.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search, library and playback jobs through the app's own view model. */
@RunWith(RobolectricTestRunner::class)
class SearchViewModelPlaybackTest {
    /**
     * Starts a search and waits for isSearching to turn false, then returns that state's results;
     * an empty list means the search ended with no hits.
     */
    private fun SearchViewModel.find(keyword: String): List<SongInfo> {
        searchKeyword(keyword)
        return VmTest.await(this) { !it.isSearching }.results
    }

    /**
     * Compares keys rather than whole songs, so a song whose fields changed while playing, such as
     * a re-resolved downloadUrl, still counts as the same track.
     */
    private fun SearchViewModel.playing(song: SongInfo) =
        VmTest.await(this) { it.player.song?.key() == song.key() && it.player.isPlaying }

    /** A search merges the chosen sources' versions of a track; the selection persists. */
    @Test
    fun searchMergesTheChosenSources() {
        val vm = VmTest.model()
        val hit = vm.find("Ледокол").first()
        assertEquals("Ледокол" to "Северный Ветер", hit.songName to hit.singers)
        // The hit together with its sourceVersions must cover exactly DEFAULT_SELECTION as a set:
        // every default source gives one version and no other source appears.
        assertEquals(DEFAULT_SELECTION, (listOf(hit) + hit.sourceVersions).map { it.source }.toSet())
        assertEquals(listOf("Ледокол"), vm.state.value.history)

        // Narrowing to a single source applies to the next search and is stored, so a renewed view
        // model reports that source as the only active one.
        vm.selectOnlySource("SoundCloudMusicClient")
        val only = vm.find("Маяк")
        assertTrue(only.any { it.songName == "Маяк" })
        assertTrue(only.all { it.source == "SoundCloudMusicClient" })
        assertEquals(setOf("SoundCloudMusicClient"), VmTest.renew().state.value.activeSources)
    }

    /** An album search opens a collection, which saves as a playlist and can be liked. */
    @Test
    fun albumOpensSavesAndLikes() {
        val vm = VmTest.model()
        vm.setSearchKind(SearchKind.ALBUMS)
        vm.searchKeyword("Полярная ночь")
        // For album searches the end signal is still isSearching turning false, but the hits
        // arrive in collections rather than in results.
        val album = VmTest.await(vm) { !it.isSearching }.collections.first { it.title == "Полярная ночь" }
        // Actions are objects run with (); opening a collection loads its tracks, and
        // isCollectionLoading turning false marks the end.
        OpenCollectionAction(vm, album)()
        val tracks = VmTest.await(vm) { !it.isCollectionLoading }.collectionTracks
        assertEquals(listOf("Ледокол", "Северное сияние", "Вечная мерзлота"), tracks.map { it.songName })

        // Saving keeps the album's track order, and the playlist name holds the artist and ends
        // with " — " plus the album title.
        vm.saveCollectionAsPlaylist()
        val saved = vm.state.value.playlists.single()
        assertEquals(tracks, saved.tracks)
        assertTrue("Северный Ветер" in saved.name && saved.name.endsWith(" — Полярная ночь"))
        vm.toggleAlbumLike(album)
        assertEquals(listOf(album.title), vm.library.likedAlbums().map { it.title })
        vm.closeCollection()
        assertNull(vm.state.value.openCollection)
    }

    /** A lyrics phrase finds its song; picking the match searches that track. */
    @Test
    fun lyricsPhraseFindsTheSong() {
        val vm = VmTest.model()
        vm.setSearchKind(SearchKind.LYRICS)
        vm.searchKeyword("проложи мне путь")
        val match = VmTest.await(vm) { !it.isSearching }.lyricMatches.first()
        assertEquals("Ледокол" to "Северный Ветер", match.title to match.artist)
        // Picking a match starts a plain track search, so the wait also needs non-empty results,
        // since isSearching alone could already read false before that search begins.
        SearchLyricsMatchAction(vm, match)()
        assertEquals("Ледокол", VmTest.await(vm) { !it.isSearching && it.results.isNotEmpty() }.results.first().songName)
    }

    /** An artist page lists only that artist's tracks; follow and dislike persist. */
    @Test
    fun artistPageFollowsAndHides() {
        val vm = VmTest.model()
        // findArtist reads the typed keyword, so onKeywordChange has to come first.
        vm.onKeywordChange("Лена Орлова")
        vm.findArtist()
        val s = VmTest.await(vm) { !it.isArtistLoading }
        assertEquals(FeedTab.ARTISTS to "Лена Орлова", s.tab to s.artistFeed)
        assertTrue(s.artistTracks.map { it.songName }.containsAll(listOf("Открытка из Сочи", "Не звони")))
        assertTrue(s.artistTracks.all { "Лена Орлова" in it.singers.orEmpty() })

        vm.toggleFollowName("Лена Орлова")
        assertEquals(listOf("Лена Орлова"), vm.library.followedArtists())
        // Disliking a co-singer flags a track that still belongs to the followed artist's page.
        vm.toggleArtistDislike("Marble Kids")
        assertTrue(vm.hasDislikedArtist(s.artistTracks.first { it.songName == "Сердце на паузе" }))
        vm.closeArtist()
        assertNull(vm.state.value.artistFeed)
        assertEquals(listOf("Лена Орлова"), VmTest.renew().state.value.followedArtists)
    }

    /** A tapped result plays with its controls; a new view model resumes the session. */
    @Test
    fun playsWithControlsAndResumes() {
        val vm = VmTest.model()
        val found = vm.find("Северный Ветер")
        // At least three hits are needed so that the queue holds more than the two tracks that
        // playNext and playPrevious step between.
        assertTrue(found.size >= 3)
        // Tapping a result queues the whole result list in its order and starts at the tapped
        // track.
        PlayOrToggleSongAction(vm, found[0])()
        vm.playing(found[0])
        val player = requireNotNull(PlayerHolder.player)
        assertEquals(found.map { it.key() }, vm.state.value.queueItems.map { it.key() })

        vm.togglePlayPause()
        VmTest.await(vm) { !it.player.isPlaying }
        // seekTo takes a fraction of the duration, so 0.5 with a 180000 ms track lands at 90000
        // ms, which is duration / 2.
        vm.seekTo(0.5f)
        assertEquals(player.duration / 2, player.currentPosition)
        vm.togglePlayPause()
        vm.playing(found[0])
        vm.playNext()
        vm.playing(found[1])
        vm.playPrevious()
        vm.playing(found[0])
        vm.toggleShuffle()
        vm.toggleRepeat()
        // One cycle up from normal speed gives 1.25.
        vm.cycleSpeed()
        val s = vm.state.value
        assertTrue(s.shuffle && s.repeatOne)
        assertEquals(1.25f, player.playbackParameters.speed)
        // Shuffle may reorder the queue, so only the set of keys is compared.
        assertEquals(found.map { it.key() }.toSet(), s.queueItems.map { it.key() }.toSet())

        vm.togglePlayPause()
        VmTest.await(vm) { !it.player.isPlaying }
        vm.seekTo(0.5f)
        val at = player.currentPosition
        // Waits until the library's saved session holds this exact position before renewing, so
        // the check does not race the checkpoint write.
        idleUntil { vm.library.playback()?.positionMs == at }
        val again = VmTest.renew()
        val r = again.state.value
        assertEquals(found[0].key() to at, r.player.song?.key() to r.player.positionMs)
        assertEquals(s.queueItems.map { it.key() }.toSet(), r.queueItems.map { it.key() }.toSet())
        // queuePosition is one-based, so the current track sits at index queuePosition - 1.
        assertEquals(found[0].key(), r.queueItems[r.queuePosition - 1].key())
        again.togglePlayPause()
        again.playing(found[0])
        // Resuming continues from the saved position, so the player can only be at that position
        // or past it.
        assertTrue(requireNotNull(PlayerHolder.player).currentPosition >= at)

        // A position that no checkpoint saw yet is written when the view model closes.
        again.togglePlayPause()
        VmTest.await(again) { !it.player.isPlaying }
        val paused = requireNotNull(PlayerHolder.player).currentPosition
        idleUntil { again.library.playback()?.positionMs == paused }
        // Seeking the player directly bypasses the view model, so no checkpoint sees this position
        // until the view model is closed by the renew.
        requireNotNull(PlayerHolder.player).seekTo(paused + 1_000)
        VmTest.renew()
        assertEquals(paused + 1_000, again.library.playback()?.positionMs)
    }

    /** The queue takes next/added tracks, reorders, removes, jumps and clears. */
    @Test
    fun queueEdits() {
        val vm = VmTest.model()
        vm.selectOnlySource("SoundCloudMusicClient")
        val found = vm.find("Северный Ветер").take(4)
        vm.playAll(found.take(2))
        vm.playing(found[0])
        vm.addToQueue(found[2])
        vm.playNextInQueue(found[3])
        fun titles() = vm.state.value.queueItems.map { it.songName }
        // Trace: playAll gives [0,1], addToQueue appends to make [0,1,2], and playNextInQueue
        // inserts right after the playing track to make [0,3,1,2].
        assertEquals(listOf(0, 3, 1, 2).map { found[it].songName }, titles())
        // Indices are zero-based: moving index 3 (found[2]) to index 1 turns [0,3,1,2] into
        // [0,2,3,1].
        vm.moveInQueue(3, 1)
        assertEquals(listOf(0, 2, 3, 1).map { found[it].songName }, titles())
        // Removing index 1 drops found[2] and leaves [0,3,1].
        vm.removeFromQueue(1)
        assertEquals(listOf(0, 3, 1).map { found[it].songName }, titles())
        // playQueueAt is zero-based while queuePosition is one-based: index 2 is found[1], and the
        // position becomes 3.
        vm.playQueueAt(2)
        vm.playing(found[1])
        assertEquals(3, vm.state.value.queuePosition)
        // Clearing empties the queue, drops the current song and removes every item from the
        // player.
        vm.clearQueue()
        assertTrue(vm.state.value.queueItems.isEmpty())
        assertNull(vm.state.value.player.song)
        assertEquals(0, requireNotNull(PlayerHolder.player).mediaItemCount)
    }

    /** A stream link that no longer answers is resolved again and playback goes on. */
    @Test
    fun deadStreamIsResolvedAgain() {
        val vm = VmTest.model()
        vm.selectOnlySource("SoundCloudMusicClient")
        val song = vm.find("Ледокол").first()
        // Keeps the host but points the path at a link that no longer answers, so playback has to
        // resolve the stream again.
        val dead = song.copy(downloadUrl = "https://cf-media.sndcdn.com/gone/${song.identifier}")
        vm.play(dead)
        // This passes even though the playing song has a new downloadUrl, because playing matches
        // by key.
        vm.playing(song)
        assertTrue(vm.state.value.player.song?.downloadUrl.orEmpty().startsWith("https://cf-media.sndcdn.com/"))
        assertTrue("/gone/" !in vm.state.value.player.song?.downloadUrl.orEmpty())
    }

    /** A chosen and remembered source version plays and replaces the liked entry. */
    @Test
    fun chosenSourceVersionIsRemembered() {
        val vm = VmTest.model()
        val hit = vm.find("Ледокол").first()
        vm.toggleLike(hit)
        // Passing true remembers the choice: that version plays with preferSource set, and the
        // liked entry is rewritten to it.
        vm.chooseTrackSource(hit, "SoundCloudMusicClient", true)
        val s = VmTest.await(vm) { it.player.song?.source == "SoundCloudMusicClient" && it.player.isPlaying }
        assertTrue(requireNotNull(s.player.song).preferSource)
        val liked = vm.library.likes().single()
        assertEquals("SoundCloudMusicClient" to true, liked.source to liked.preferSource)
        // The original hit still reads as liked after its library entry was replaced.
        assertTrue(vm.isLiked(hit))
    }

    /** Likes and playlists are kept in the library and come back in a new view model. */
    @Test
    fun likesAndPlaylists() {
        val vm = VmTest.model()
        vm.selectOnlySource("SoundCloudMusicClient")
        val found = vm.find("Северный Ветер").take(3)
        ToggleLikeAction(vm, found[0])()
        assertTrue(vm.isLiked(found[0]))
        vm.createPlaylist("  В дорогу  ")
        val id = vm.state.value.playlists.single().id
        found.forEach { vm.addToPlaylist(id, it) }
        // The move is an offset: -1 lifts found[2] one place, so [0,1,2] becomes [0,2,1], and
        // removing found[0] then leaves [2,1].
        vm.moveInPlaylist(id, found[2].key(), -1)
        vm.removeFromPlaylist(id, found[0].key())
        vm.renamePlaylist(id, "Дорога")
        // The copy is listed after the original, under the same name with " · копия" added.
        vm.copyPlaylist(id)

        val again = VmTest.renew()
        // Waits for both playlists to load in the renewed model before reading them.
        val s = VmTest.await(again) { it.playlists.size == 2 }
        assertEquals(listOf(found[0].key()), s.likes.map { it.key() })
        assertEquals(listOf("Дорога", "Дорога · копия"), s.playlists.map { it.name })
        assertEquals(listOf(found[2], found[1]).map { it.key() }, s.playlists[0].tracks.map { it.key() })
        // Index 1 of [found[2], found[1]] is found[1], and the playlist's name becomes the
        // playback source title.
        again.playFromPlaylist(id, 1)
        again.playing(found[1])
        assertEquals("Дорога", again.state.value.playbackSourceTitle)
        again.deletePlaylist(id)
        again.toggleLike(found[0])
        assertEquals(1, again.state.value.playlists.size)
        assertFalse(again.isLiked(found[0]))
    }

    /** A download writes the file with its lyrics, cover and clip, counts their bytes and in the wave, and can be deleted. */
    @Test
    fun downloadSavesAndDeletes() {
        val vm = VmTest.model()
        // With clips turned on, a download also writes a clip file, so clipPath is expected to be
        // set.
        vm.setDownloadClips(true)
        vm.selectOnlySource("SoundCloudMusicClient")
        val song = vm.find("Маяк").first { it.songName == "Маяк" }
        vm.save(song)
        // Waits for a save state that exists and is not RUNNING, so a failed save also ends the
        // wait and then fails the DONE check.
        val s = VmTest.await(vm) { it.saves[song.key()].let { st -> st != null && st != SaveState.RUNNING } }
        assertEquals(SaveState.DONE, s.saves[song.key()])
        val entry = s.downloads.single()
        val files = listOf(entry.path, entry.lyricsPath, entry.coverPath, entry.clipPath).map { File(requireNotNull(it)) }
        assertTrue(files.all { it.length() > 0 })
        // downloadUsedBytes must equal the sum of the audio, lyrics, cover and clip file sizes.
        assertEquals(files.sumOf { it.length() }, s.downloadUsedBytes)
        // The saved track counts in the wave as added to the library.
        assertEquals(1, vm.waveStore.listening().single { it.song.identifier == song.identifier }.libraryAdds)

        vm.deleteDownload(song)
        assertTrue(vm.state.value.downloads.isEmpty())
        // Deleting removes every file of the entry, not only the audio.
        assertTrue(files.none { it.exists() })
    }
}
