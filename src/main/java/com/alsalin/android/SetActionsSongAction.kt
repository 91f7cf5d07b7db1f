package com.alsalin.android

import androidx.compose.runtime.MutableState
import com.alsalin.core.model.SongInfo

/**
 * Sets which song the actions sheet shows; null state means none.
 * Each call writes the captured song into actionsSong, so Compose readers of that state recompose
 * with it.
 */
internal class SetActionsSongAction(
	private val song: SongInfo,
	private val actionsSong: MutableState<SongInfo?>
) : () -> Unit {
	override fun invoke() {
		actionsSong.value = song
	}
}
