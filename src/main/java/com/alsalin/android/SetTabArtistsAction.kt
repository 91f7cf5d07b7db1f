/*
 * Callback that switches the view model to the artists tab and then opens the hit's artist by
 * name.
 */
package com.alsalin.android

internal class SetTabArtistsAction(
    private val viewModel: SearchViewModel,
    private val hit: ArtistPhotos.Hit
) : Function0<Unit> {
    override fun invoke() {
        viewModel.setTab(FeedTab.ARTISTS)
        viewModel.openArtist(hit.name)
    }
}
