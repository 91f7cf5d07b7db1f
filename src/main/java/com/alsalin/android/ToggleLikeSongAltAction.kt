/*
 * Binds one song; each invoke passes that song to the view model's toggleLike.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

private class ToggleLikeSongAltAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.toggleLike(song)
	}
}
