package com.alsalin.android

/**
 * Binds one song; each call passes it to save.
 */
internal class SaveSongAction(
    private val viewModel: SearchViewModel,
    private val song: com.alsalin.core.model.SongInfo
) : Function0<Unit> {
    override fun invoke() {
        viewModel.save(song)
    }
}
