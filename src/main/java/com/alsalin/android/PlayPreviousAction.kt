/*
 * Wraps viewModel.playPrevious as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

private class PlayPreviousAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.playPrevious()
	}
}
