/*
 * Builds Material 3 dark color schemes from one hue. expressiveScheme reads hue and saturation
 * from a seed color and passes them to schemeFromHue, which derives every color role through
 * hslColor. Hue rotations pick each accent family, saturation factors soften the secondary roles,
 * and tint sets how colored and how light the background and surface layers are.
 */
package com.alsalin.android

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Only hShift sets the hue, and it defaults to h; callers pass hue + 20 or hue + 60 to rotate the
 * secondary and tertiary roles.
 */
private fun hslColor(h: Float, s: Float, l: Float, hShift: Float = h): Color {
    // Kotlin's % keeps the sign of the dividend, so adding 360 and taking % again maps any hue
    // into 0 until 360: -30 becomes 330, and 400 becomes 40.
    val hn = (((hShift % 360f) + 360f) % 360f)
    return Color.hsl(hn, s.coerceIn(0f, 1f), l)
}

/** Тёмная схема из одного hue: вторичные роли сдвинуты на +20°, третичные на +60°; tint задаёт насыщенность и яркость фонов. */
fun schemeFromHue(hue: Float, saturation: Float, tint: Float): ColorScheme {
    // Base accent saturation is clamped: 0.2 becomes 0.35, and 1.0 becomes 0.9.
    val c = saturation.coerceIn(0.35f, 0.9f)
    val primary = hslColor(hue, c, 0.78f)
    val onPrimary = hslColor(hue, c * 0.6f, 0.12f)
    val primaryContainer = hslColor(hue, c * 0.6f, 0.24f)
    val onPrimaryContainer = hslColor(hue, c, 0.90f)
    val secondary = hslColor(hue, c * 0.40f, 0.76f, hue + 20f)
    val onSecondary = hslColor(hue, 0.30f, 0.12f, hue + 20f)
    val secondaryContainer = hslColor(hue, c * 0.30f, 0.24f, hue + 20f)
    val onSecondaryContainer = hslColor(hue, c * 0.50f, 0.90f, hue + 20f)
    val tertiary = hslColor(hue, c * 0.70f, 0.78f, hue + 60f)
    val onTertiary = hslColor(hue, 0.40f, 0.12f, hue + 60f)
    val tertiaryContainer = hslColor(hue, c * 0.50f, 0.24f, hue + 60f)
    val onTertiaryContainer = hslColor(hue, c * 0.70f, 0.90f, hue + 60f)
    val background = hslColor(hue, tint * 0.50f, tint * 0.05f + 0.03f)
    val surface = hslColor(hue, tint * 0.50f, tint * 0.06f + 0.04f)
    val surfaceVariant = hslColor(hue, tint * 0.50f, 0.05f * tint + 0.12f)
    val onSurfaceVariant = hslColor(hue, 0.12f, 0.66f)
    // At tint 0.9 the container ladder runs 0.03, 0.096, 0.143, 0.182 and 0.231 lightness, so each
    // level is lighter than the one below.
    val surfaceContainerLowest = hslColor(hue, tint * 0.50f, 0.03f)
    val surfaceContainerLow = hslColor(hue, tint * 0.50f, 0.04f * tint + 0.06f)
    val surfaceContainer = hslColor(hue, tint * 0.50f, 0.07f * tint + 0.08f)
    val surfaceContainerHigh = hslColor(hue, tint * 0.50f, 0.08f * tint + 0.11f)
    val surfaceContainerHighest = hslColor(hue, tint * 0.50f, 0.15f + 0.09f * tint)
    val outline = hslColor(hue, 0.10f, 0.40f)
    val outlineVariant = hslColor(hue, 0.10f, 0.20f)
    return darkColorScheme(
        primary = primary,
        onPrimary = onPrimary,
        primaryContainer = primaryContainer,
        onPrimaryContainer = onPrimaryContainer,
        secondary = secondary,
        onSecondary = onSecondary,
        secondaryContainer = secondaryContainer,
        onSecondaryContainer = onSecondaryContainer,
        tertiary = tertiary,
        onTertiary = onTertiary,
        tertiaryContainer = tertiaryContainer,
        onTertiaryContainer = onTertiaryContainer,
        background = background,
        onBackground = Color(0xFFF4F4F2),
        surface = surface,
        onSurface = Color(0xFFF4F4F2),
        surfaceVariant = surfaceVariant,
        onSurfaceVariant = onSurfaceVariant,
        error = Color(0xFFFFB4AB),
        outline = outline,
        outlineVariant = outlineVariant,
        surfaceContainer = surfaceContainer,
        surfaceContainerHigh = surfaceContainerHigh,
        surfaceContainerHighest = surfaceContainerHighest,
        surfaceContainerLow = surfaceContainerLow,
        surfaceContainerLowest = surfaceContainerLowest,
    )
}

/** Схема по цвету-источнику: берём его hue из HSV, насыщенность ×1.2 в пределах 0.45–0.9, и строим [schemeFromHue]. */
fun expressiveScheme(seed: Color): ColorScheme {
    val hsv = FloatArray(3)
    // Seed channels are 0 to 1 floats, so they are scaled to 0–255 and truncated; alpha is forced
    // opaque because HSV ignores it.
    android.graphics.Color.colorToHSV(
        android.graphics.Color.argb(
            255,
            (seed.red * 255).toInt(),
            (seed.green * 255).toInt(),
            (seed.blue * 255).toInt(),
        ),
        hsv,
    )
    // A seed saturation of 0.5 becomes 0.6, and 0.3 rises to the 0.45 floor; tint is fixed at 0.9.
    return schemeFromHue(hsv[0], (hsv[1] * 1.2f).coerceIn(0.45f, 0.9f), tint = 0.9f)
}
