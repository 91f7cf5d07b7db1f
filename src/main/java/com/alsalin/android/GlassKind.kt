/*
 * Six fixed presets of five Float factors, one preset per kind. Control holds 1 for every factor,
 * Thumb is the only kind with refraction above 1, and Menu and ContextMenu differ only in `touch`
 * (0.5 versus 0.48).
 */
package com.alsalin.android

// Per-kind multipliers for the glass effect parameters.
enum class GlassKind(
    val refraction: Float,
    val frost: Float,
    val rim: Float,
    val adapt: Float,
    val touch: Float,
) {
    Bar(refraction = 0.9f, frost = 1f, rim = 1f, adapt = 1f, touch = 0.3f),
    Control(refraction = 1f, frost = 1f, rim = 1f, adapt = 1f, touch = 1f),
    Thumb(refraction = 1.15f, frost = 0.5f, rim = 1.1f, adapt = 0.7f, touch = 0.8f),
    Card(refraction = 0.45f, frost = 1.1f, rim = 0.8f, adapt = 1f, touch = 0.35f),
    Menu(refraction = 0.55f, frost = 1.6f, rim = 1f, adapt = 1f, touch = 0.5f),
    ContextMenu(refraction = 0.55f, frost = 1.6f, rim = 1f, adapt = 1f, touch = 0.48f),
}
