/*
 * One-argument callback that forwards each artist name it receives to toggleArtistDislike.
 */
package com.alsalin.android

internal class ToggleArtistDislikeRef(
    private val viewModel: SearchViewModel
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        viewModel.toggleArtistDislike(name)
    }
}
