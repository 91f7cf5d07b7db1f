/*
 * Connects LevelProcessor to ExoPlayer's audio output. The factory builds a DefaultAudioSink with
 * float output turned off. Its only audio processor is the one LevelProcessor instance this
 * factory holds, which every sink it builds reuses.
 */
package com.alsalin.android

import android.content.Context
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/** Renderers factory whose audio sink runs every sample through a [LevelProcessor]. */
@UnstableApi
internal class LevelRenderersFactory(context: android.content.Context) : DefaultRenderersFactory(context) {
    private val processor = LevelProcessor()
    /**
     * The enableFloatOutput argument is ignored and float output stays off, while playback-params
     * support follows its argument.
     */
    override fun buildAudioSink(context: android.content.Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
        DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf<AudioProcessor>(processor))
            .build()
}
