/*
 * Wraps viewModel.playNext as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

internal class PlayNextAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.playNext()
	}
}
