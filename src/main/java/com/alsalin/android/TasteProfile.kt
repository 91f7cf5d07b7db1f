/*
 * Value-equal data class bundling float genre weights, integer artist values and listening
 * history; remaining fields default to Penalties() or empty/false.
 */
package com.alsalin.android

data class TasteProfile(
    val genres: Map<String, Float>,
    val artists: Map<String, Int>,
    val history: List<ListeningSignal>,
    val penalties: Penalties = Penalties(),
    val cultures: Set<String> = emptySet(),
    val indic: Boolean = false,
    val tagAffinity: Map<String, Float> = emptyMap(),
    val likedKeys: Set<String> = emptySet(),
)
