/*
 * Binds one song; each invoke passes that song to the view model's toggleFollow.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

private class ToggleFollowSongAltAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.toggleFollow(song)
	}
}
