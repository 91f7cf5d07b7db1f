/*
 * Callback capturing one song and passing it to the view model's toggleLike.
 */
package com.alsalin.android

internal class ToggleLikeAction(
    private val viewModel: SearchViewModel,
    private val song: com.alsalin.core.model.SongInfo
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleLike(song)
    }
}
