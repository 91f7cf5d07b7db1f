package com.alsalin.android

import androidx.compose.runtime.MutableState

/**
 * Each call writes the bound song into playlistSong, so Compose readers recompose.
 */
internal class SetPlaylistSongAction(
    private val song: com.alsalin.core.model.SongInfo,
    private val playlistSong: MutableState<com.alsalin.core.model.SongInfo?>
) : Function0<Unit> {
    override fun invoke() {
        this.playlistSong.value = song
    }
}
