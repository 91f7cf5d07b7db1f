/*
 * Wraps viewModel.startWave as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

/* ---------- Wave ---------- */
internal class StartWaveAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.startWave()
	}
}
