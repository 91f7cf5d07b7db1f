/*
 * Binds one song; each invoke passes that song to the view model's save.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

private class SaveSongAltAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.save(song)
	}
}
