/*
 * Callback that captures an artist name and passes it to openArtist.
 */
package com.alsalin.android

internal class OpenArtistAction(
    private val viewModel: SearchViewModel,
    private val name: String
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openArtist(name)
    }
}
