/*
 * Callback capturing an artist name and passing it to the view model's unfollowArtist.
 */
package com.alsalin.android

internal class UnfollowArtistAction(
    private val viewModel: SearchViewModel,
    private val name: String
) : Function0<Unit> {
    override fun invoke() {
        viewModel.unfollowArtist(name)
    }
}
