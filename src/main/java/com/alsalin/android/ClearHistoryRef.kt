/*
 * No-argument callback bound to a view model that forwards to clearHistory.
 */
package com.alsalin.android

internal class ClearHistoryRef(
    private val viewModel: SearchViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearHistory()
    }
}
