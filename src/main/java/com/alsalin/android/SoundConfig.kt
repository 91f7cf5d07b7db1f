/*
 * Normalise and equaliser flags, plus one dB gain per equalizerFrequencies entry.
 */
package com.alsalin.android

data class SoundConfig(
    val normalize: Boolean = false,
    val equalizer: Boolean = false,
    val bands: List<Int> = List(equalizerFrequencies.size) { 0 },
)
