package com.alsalin.android

import androidx.compose.runtime.MutableState
import com.alsalin.core.model.SongInfo

/**
 * Sets which song the playlist picker targets; null state means none.
 * Each call writes the bound song into playlistSong, so Compose readers recompose.
 */
internal class SetPlaylistSongAction(
	private val song: SongInfo,
	private val playlistSong: MutableState<SongInfo?>
) : () -> Unit {
	override fun invoke() {
		playlistSong.value = song
	}
}
