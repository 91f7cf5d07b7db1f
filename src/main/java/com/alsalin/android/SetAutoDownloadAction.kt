/*
 * Callable action that passes the auto-download toggle to the view model.
 */
package com.alsalin.android

internal class SetAutoDownloadAction(private val viewModel: SearchViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAutoDownload(enabled)
    }
}
