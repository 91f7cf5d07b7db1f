/*
 * Callback capturing a collection and passing it to the view model's toggleAlbumLike each time it
 * is invoked.
 */
package com.alsalin.android

internal class ToggleAlbumLikeAction(
    private val viewModel: SearchViewModel,
    private val collection: com.alsalin.core.source.MusicCollection
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleAlbumLike(collection)
    }
}
