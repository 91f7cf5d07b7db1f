/*
 * Wraps viewModel.resumeWave as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

internal class ResumeWaveAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.resumeWave()
	}
}
