/*
 * Callback capturing one album collection and handing it to the view model's openCollection.
 */
package com.alsalin.android

internal class OpenAlbumAction(
    private val viewModel: SearchViewModel,
    private val album: com.alsalin.core.source.MusicCollection
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openCollection(album)
    }
}
