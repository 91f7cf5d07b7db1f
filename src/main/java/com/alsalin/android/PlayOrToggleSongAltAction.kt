/*
 * Binds one song and view model; each invoke passes that song to playOrToggle.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

private class PlayOrToggleSongAltAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.playOrToggle(song)
	}
}
