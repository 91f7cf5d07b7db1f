/*
 * Three-argument callback that passes a song list, an index and a title, unchanged, to the view
 * model's playSpokenAudio.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

internal class PlaySpokenAudioRef(
    private val viewModel: SearchViewModel
) : Function3<List<SongInfo>, Int, String, Unit> {
    override fun invoke(songs: List<SongInfo>, index: Int, title: String) {
        this.viewModel.playSpokenAudio(songs, index, title)
    }
}
