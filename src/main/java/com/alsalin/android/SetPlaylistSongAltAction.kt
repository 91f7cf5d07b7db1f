/*
 * Each invoke writes the bound song into playlistSong, so Compose readers of that state recompose.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableState
import com.alsalin.core.model.SongInfo

private class SetPlaylistSongAltAction(
	private val song: SongInfo,
	private val playlistSong: MutableState<SongInfo?>
) : () -> Unit {
	override fun invoke() {
		playlistSong.value = song
	}
}
