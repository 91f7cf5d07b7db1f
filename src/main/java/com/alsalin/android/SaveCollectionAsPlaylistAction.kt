/*
 * Wraps viewModel.saveCollectionAsPlaylist as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

internal class SaveCollectionAsPlaylistAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.saveCollectionAsPlaylist()
	}
}
