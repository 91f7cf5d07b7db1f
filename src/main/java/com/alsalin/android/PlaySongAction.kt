/*
 * Callback bound to one song, unlike PlayOrToggleRef, that forwards it to playOrToggle.
 */
package com.alsalin.android

internal class PlaySongAction(
    private val viewModel: SearchViewModel,
    private val song: com.alsalin.core.model.SongInfo
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playOrToggle(song)
    }
}
