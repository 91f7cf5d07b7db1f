/*
 * Callable action that passes the cover-download toggle to the view model.
 */
package com.alsalin.android

internal class SetDownloadCoversAction(private val viewModel: SearchViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDownloadCovers(enabled)
    }
}
