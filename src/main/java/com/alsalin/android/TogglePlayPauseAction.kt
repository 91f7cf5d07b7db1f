/*
 * Wraps viewModel.togglePlayPause as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

/* ---------- Player ---------- */
internal class TogglePlayPauseAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.togglePlayPause()
	}
}
