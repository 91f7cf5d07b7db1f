/*
 * Holds one shared SoundConfig as a StateFlow and mirrors it in SharedPreferences. load replaces
 * the value from stored keys. update applies a transform, publishes the result at once and saves
 * it asynchronously. Until load runs, config holds the defaults.
 */
package com.alsalin.android

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SoundSettings {
    private val current = MutableStateFlow(SoundConfig())
    val config: StateFlow<SoundConfig> = current.asStateFlow()
    private fun preferences(context: Context) =
        context.getSharedPreferences("sound_settings", Context.MODE_PRIVATE)

    fun load(context: Context) {
        val preferences = preferences(context)
        current.value = SoundConfig(
            normalize = preferences.getBoolean("normalize", false),
            equalizer = preferences.getBoolean("equalizer", false),
            bands = equalizerFrequencies.map {
                // Missing keys give 0 dB. Each band's key is "eq_" plus its frequency, such as
                // eq_910.
                preferences.getInt("eq_$it", 0).coerceIn(-EQ_RANGE_DB, EQ_RANGE_DB)
            },
        )
    }

    fun update(context: Context, change: (SoundConfig) -> SoundConfig) {
        val updated = change(current.value)
        current.value = updated
        preferences(context).edit().apply {
            putBoolean("normalize", updated.normalize)
            putBoolean("equalizer", updated.equalizer)
            equalizerFrequencies.forEachIndexed { index, frequency ->
                putInt("eq_$frequency", updated.bands[index])
            }
        }.apply()
    }
}
