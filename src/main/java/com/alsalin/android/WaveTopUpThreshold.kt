package com.alsalin.android

internal class WaveTopUpThreshold {
    // The queue needs topping up when fewer than `reserve` tracks remain ahead.
    operator fun invoke(current: MusicUiState, visible: Boolean): Boolean {
        val reserve = if (visible) 10 else 4
        // An empty queue always tops up; visible, count 20, position 12 gives 8 < 10.
        return current.queueItems.isEmpty() || current.queueCount - current.queuePosition < reserve
    }
}
