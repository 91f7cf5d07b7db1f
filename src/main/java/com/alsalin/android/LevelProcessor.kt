package com.alsalin.android

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Measures the loudness of the incoming audio for the level meter (at most every ~40 ms, and only
 * while a level is requested), then passes the samples through the Sound engine's [SoundDsp].
 * The DSP is recreated for the stream's audio format in [onFlush]; without one the samples are
 * copied through unchanged.
 */
@OptIn(UnstableApi::class)
internal class LevelProcessor : BaseAudioProcessor() {
    /**
     * Starts at zero, so the first buffer after a level request is measured at once.
     */
    private var lastSampleNs = 0L
    private var dsp: SoundDsp? = null

    /**
     * Output format equals input, so each output buffer holds exactly as many bytes as its input
     * buffer.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = inputAudioFormat

    /** (Re)creates the DSP for the current sample rate / channel count; only 16-bit PCM is processed. */
    override fun onFlush() {
        val af = inputAudioFormat
        // Float or other encodings leave dsp null, so their samples pass through unprocessed.
        dsp = if (af.encoding == C.ENCODING_PCM_16BIT) SoundDsp(af.sampleRate, af.channelCount) else null
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        if (size == 0) return
        if (AudioLevel.requested) {
            val now = System.nanoTime()
            // 40_000_000 ns is 40 ms; buffers arriving sooner skip measuring.
            if (now - lastSampleNs >= 40_000_000L) {
                lastSampleNs = now
                // Measuring reads a duplicate, so inputBuffer's position is unchanged for the copy
                // or DSP step below.
                measure(inputBuffer)
            }
        }
        val out = replaceOutputBuffer(size)
        val d = dsp
        if (d == null) {
            // Consumes all remaining input bytes.
            out.put(inputBuffer)
        } else {
            // PCM-16 in native byte order.
            val src = inputBuffer.order(ByteOrder.nativeOrder())
            val dst = out.order(ByteOrder.nativeOrder())
            d.process(src, dst, SoundSettings.config.value)
        }
        // Makes the written bytes readable as output.
        out.flip()
    }

    /** RMS of a sparse sample of the buffer (at most ~128 samples), without consuming it. */
    private fun measure(buffer: ByteBuffer) {
        val view = buffer.duplicate().order(ByteOrder.nativeOrder())
        var sum = 0.0
        var n = 0
        when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT -> {
                val s = view.asShortBuffer()
                // For 4096 samples the step is 32, giving 128 readings; below 1024 samples the
                // step stays 8.
                val step = maxOf(8, s.limit() / 128)
                var i = 0
                while (i < s.limit()) {
                    // Scales 16-bit values into the range -1 to just under 1.
                    val v = s.get(i) / 32768f
                    sum += v * v
                    n++
                    i += step
                }
            }
            C.ENCODING_PCM_FLOAT -> {
                val f = view.asFloatBuffer()
                val step = maxOf(8, f.limit() / 128)
                var i = 0
                while (i < f.limit()) {
                    val v = f.get(i)
                    sum += v * v
                    n++
                    i += step
                }
            }
            else -> return
        }
        // Clamped because float PCM may exceed 1.0.
        if (n > 0) AudioLevel.level = kotlin.math.sqrt(sum / n).toFloat().coerceIn(0f, 1f)
    }
}
