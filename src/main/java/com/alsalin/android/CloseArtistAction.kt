/*
 * Wraps viewModel.closeArtist as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

private class CloseArtistAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.closeArtist()
	}
}
