/*
 * Callable action that passes the lyrics-download toggle to the view model.
 */
package com.alsalin.android

internal class SetDownloadLyricsAction(private val viewModel: SearchViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setDownloadLyrics(enabled)
    }
}
