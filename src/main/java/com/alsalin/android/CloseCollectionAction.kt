/*
 * Wraps viewModel.closeCollection as a no-argument callback; each invoke calls it once.
 */
package com.alsalin.android

internal class CloseCollectionAction(private val viewModel: SearchViewModel) : () -> Unit {
	override fun invoke() {
		viewModel.closeCollection()
	}
}
