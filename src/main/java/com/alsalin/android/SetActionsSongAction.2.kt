package com.alsalin.android

import androidx.compose.runtime.MutableState

/**
 * Each call writes the captured song into actionsSong, so Compose readers of that state recompose
 * with it.
 */
internal class SetActionsSongAction(
    private val song: com.alsalin.core.model.SongInfo,
    private val actionsSong: MutableState<com.alsalin.core.model.SongInfo?>
) : Function0<Unit> {
    override fun invoke() {
        this.actionsSong.value = song
    }
}
