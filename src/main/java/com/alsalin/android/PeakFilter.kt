/*
 * Applies one peaking boost or cut per sample; channel must lie in 0 until channels, since each
 * channel indexes its own state.
 */
package com.alsalin.android

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

// Peaking EQ biquad, one delay line pair per channel.
internal class PeakFilter(
    frequency: Int,
    sampleRate: Int,
    channels: Int,
    db: Int,
) {
    /**
     * At 0 dB, amplitude is 1, so b0 is 1 and b2 equals a2, passing the signal unchanged; the 1.6
     * divisor fixes Q at 0.8.
     */
    private val amplitude = 10.0.pow(db / 40.0)
    private val radians = 2.0 * PI * frequency / sampleRate
    private val alpha = sin(radians) / 1.6
    private val a0 = 1.0 + alpha / amplitude
    private val b0 = (1.0 + alpha * amplitude) / a0
    private val b1 = -2.0 * cos(radians) / a0
    private val b2 = (1.0 - alpha * amplitude) / a0
    private val a2 = (1.0 - alpha / amplitude) / a0
    private val z1 = DoubleArray(channels)
    private val z2 = DoubleArray(channels)

    fun process(sample: Double, channel: Int): Double {
        val value = b0 * sample + z1[channel]
        // For a peaking filter the a1 coefficient equals b1.
        z1[channel] = b1 * (sample - value) + z2[channel]
        z2[channel] = b2 * sample - a2 * value
        return value
    }
}
