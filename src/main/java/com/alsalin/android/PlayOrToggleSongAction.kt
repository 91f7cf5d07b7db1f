package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * Captures one song, so each list row needs its own instance.
 * Same call as PlaySongAction: runs playOrToggle on the bound song.
 */
internal class PlayOrToggleSongAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.playOrToggle(song)
	}
}
