/*
 * No-argument callback bound to a view model that forwards to closeArtist.
 */
package com.alsalin.android

internal class CloseArtistRef(
    private val viewModel: SearchViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.closeArtist()
    }
}
