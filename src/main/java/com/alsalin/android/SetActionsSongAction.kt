package com.alsalin.android

import androidx.compose.runtime.MutableState
import com.alsalin.core.model.SongInfo

/**
 * Sets which song the actions sheet shows; null state means none.
 */
private class SetActionsSongAction(
	private val song: SongInfo,
	private val actionsSong: MutableState<SongInfo?>
) : () -> Unit {
	override fun invoke() {
		actionsSong.value = song
	}
}
