/*
 * Callback that writes its captured song into a Compose MutableState, so composables reading that
 * state recompose with it.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableState

internal class SetActionsSongAltAction(
    private val song: com.alsalin.core.model.SongInfo,
    private val actionsSong: MutableState<com.alsalin.core.model.SongInfo?>
) : Function0<Unit> {
    override fun invoke() {
        this.actionsSong.value = song
    }
}
