package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * Captures one song, so each list row needs its own instance.
 */
private class PlayOrToggleSongAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.playOrToggle(song)
	}
}
