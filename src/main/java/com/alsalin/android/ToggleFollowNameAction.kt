/*
 * Callback that passes only the hit's name to the view model's toggleFollowName.
 */
package com.alsalin.android

internal class ToggleFollowNameAction(
    private val viewModel: SearchViewModel,
    private val hit: ArtistPhotos.Hit
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleFollowName(hit.name)
    }
}
