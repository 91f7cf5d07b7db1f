/*
 * Adapts the view model's clip-download setter into a Boolean callback.
 */
package com.alsalin.android

internal class DownloadClipsSetter(private val viewModel: SearchViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setDownloadClips(enabled)
}
