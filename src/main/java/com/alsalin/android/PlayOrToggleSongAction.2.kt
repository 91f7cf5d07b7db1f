package com.alsalin.android

/**
 * Same call as PlaySongAction: runs playOrToggle on the bound song.
 */
internal class PlayOrToggleSongAction(
    private val viewModel: SearchViewModel,
    private val song: com.alsalin.core.model.SongInfo
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playOrToggle(song)
    }
}
