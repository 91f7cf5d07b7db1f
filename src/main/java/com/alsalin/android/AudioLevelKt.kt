/*
 * Builds an ExoPlayer that uses LevelRenderersFactory for its renderers and a custom load control.
 */
@file:JvmName("AudioLevelKt")

package com.alsalin.android

import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer

fun newMeteredPlayer(context: Context): ExoPlayer {
    // Playback starts after 2.5 s buffered, or 5 s after a rebuffer, and about 50 s is kept ahead.
    val load = DefaultLoadControl.Builder()
        .setBufferDurationsMs(50_000, 50_000, 2_500, 5_000)
        .setPrioritizeTimeOverSizeThresholds(true)
        .build()
    return ExoPlayer.Builder(context, LevelRenderersFactory(context))
        .setLoadControl(load)
        .build()
}
