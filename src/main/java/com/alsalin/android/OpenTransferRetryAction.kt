/*
 * Callable action that forwards a transfer-retry string to the view model.
 */
package com.alsalin.android

internal class OpenTransferRetryAction(private val viewModel: SearchViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.openTransferRetry(value)
    }
}
