package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * Captures one song; the view model decides how saving proceeds.
 * Binds one song; each call passes it to save.
 */
internal class SaveSongAction(private val viewModel: SearchViewModel, private val song: SongInfo) : () -> Unit {
	override fun invoke() {
		viewModel.save(song)
	}
}
