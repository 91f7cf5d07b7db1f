/*
 * Processes 16-bit interleaved PCM from input to output. The peak filters are rebuilt only when
 * the active band list changes. Each sample then goes through the filters, a smoothed normalising
 * gain and a soft limiter. With normalisation off and no filters, input is copied unchanged and
 * the gain state is reset. The filters, the tracked power and the current gain persist between
 * calls, so successive calls act as one continuous stream.
 */
package com.alsalin.android

import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Lightweight playback DSP. */
class SoundDsp(private val sampleRate: Int, private val channels: Int) {
    private var filters = emptyArray<PeakFilter>()
    private var configuredBands = emptyList<Int>()
    /**
     * Smoothed mean square of recent non-silent buffers; 0.0 means nothing has been measured yet.
     */
    private var power = 0.0
    private var gain = 1.0
    /**
     * Attack (0.12 s) is the faster coefficient and is used while gain must fall. Release (0.85 s)
     * is used while gain rises.
     */
    private val attack = smoothFactor(0.12)
    private val release = smoothFactor(0.85)

    fun process(input: ByteBuffer, output: ByteBuffer, config: SoundConfig) {
        val activeBands = if (config.equalizer) config.bands else emptyList()
        if (activeBands != configuredBands) {
            configuredBands = activeBands
            // Bands at 0 dB and bands at or above half the sample rate get no filter; at 22050 Hz,
            // for example, the 14000 Hz band is skipped. Missing band entries count as 0.
            filters = equalizerFrequencies.mapIndexedNotNull { index, frequency ->
                val db = configuredBands.getOrElse(index) { 0 }
                if (db == 0 || frequency >= sampleRate / 2.0) null else PeakFilter(frequency, sampleRate, channels, db)
            }.toTypedArray()
        }
        if (!config.normalize && filters.isEmpty()) {
            resetGain()
            output.put(input)
            return
        }

        // Each sample takes two bytes per channel, so 4096 bytes of stereo make 1024 frames.
        val frames = input.remaining() / (channels * 2)
        val target = if (!config.normalize || frames <= 0) 1.0.also { resetGain() } else {
            val buffer = input.asShortBuffer()
            var sum = 0.0
            repeat(buffer.limit()) { val value = buffer[it] / 32768.0; sum += value * value }
            // Mean square over every sample in the buffer, each scaled to the range -1..1.
            val frameRms = sum / buffer.limit()
            // Buffers with RMS below about 0.0063 leave power unchanged, so silence does not drive
            // the gain up.
            if (frameRms >= 0.00004) {
                // Coefficient grows with buffer length (0.65 s time constant), and the first
                // measured buffer sets power directly.
                val alpha = 1 - exp(-frames / (sampleRate * 0.65))
                power = if (power == 0.0) frameRms else power + (frameRms - power) * alpha
            }
            // Targets an RMS of 0.126: power 0.01 gives 1.26, while power 0.0001 gives 12.6,
            // clamped to 2.5.
            if (power == 0.0) 1.0 else (0.126 / sqrt(power)).coerceIn(0.25, 2.5)
        }
        val alpha = if (target < gain) attack else release
        repeat(frames) {
            // Gain moves toward the target once per frame, so every channel of a frame shares the
            // same gain.
            gain += (target - gain) * alpha
            repeat(channels) { channel ->
                var sample = input.short / 32768.0
                for (filter in filters) sample = filter.process(sample, channel)
                // Clamping after rounding keeps the value inside the 16-bit range.
                output.putShort((limit(sample * gain) * 32768.0).roundToInt().coerceIn(-32768, 32767).toShort())
            }
        }
        // Copies trailing bytes that do not form a whole frame.
        output.put(input)
    }

    private fun resetGain() { gain = 1.0; power = 0.0 }
    /**
     * Per-sample coefficient for a time constant given in seconds.
     */
    private fun smoothFactor(seconds: Double) = 1 - exp(-1 / (sampleRate * seconds))
    private fun limit(sample: Double): Double {
        val absolute = abs(sample)
        // Above 0.85 the excess is compressed toward 1.0; for example, 1.0 becomes 0.85 +
        // 0.15*0.15/0.30 = 0.925.
        if (absolute <= 0.85) return sample
        val compressed = 0.85 + (absolute - 0.85) * 0.15 / (0.15 + (absolute - 0.85))
        return if (sample < 0) -compressed else compressed
    }
}
