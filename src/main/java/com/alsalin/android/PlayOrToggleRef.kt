/*
 * One-argument callback that forwards whichever song it receives to the view model's playOrToggle.
 */
package com.alsalin.android

internal class PlayOrToggleRef(
    private val viewModel: SearchViewModel
) : Function1<com.alsalin.core.model.SongInfo, Unit> {
    override fun invoke(song: com.alsalin.core.model.SongInfo) {
        viewModel.playOrToggle(song)
    }
}
