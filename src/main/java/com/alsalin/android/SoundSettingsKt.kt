/*
 * Shared equaliser limits: a ±12 dB range and five band frequencies.
 */
@file:JvmName("SoundSettingsKt")

package com.alsalin.android

const val EQ_RANGE_DB = 12

val equalizerFrequencies = listOf(60, 230, 910, 3600, 14000)
