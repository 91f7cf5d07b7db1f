/*
 * Builds the app's Material expressive theme from a fixed dark palette, rounded shapes, and a
 * typography in which every style uses one bundled bold font. AlsalinTheme takes its color scheme
 * from Appearance and multiplies the system font scale by the app's own factor through
 * LocalDensity. It then wraps content in MaterialExpressiveTheme with these pieces.
 */
package com.alsalin.android

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Shapes
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * A near-monochrome dark palette: primary and tertiary share one off-white on near-black, and
 * error reuses that off-white, so hue never signals state. Surface containers step from 0xFF050506
 * up to 0xFF1F1F1F.
 */
val xxwDark = darkColorScheme(
    primary = Color(0xFFF4F4F2),
    onPrimary = Color(0xFF050506),
    primaryContainer = Color(0xFF181A1E),
    onPrimaryContainer = Color(0xFFF4F4F2),
    secondary = Color(0xFFDADADA),
    onSecondary = Color(0xFF050506),
    secondaryContainer = Color(0xFF1A1A1A),
    onSecondaryContainer = Color(0xFFF2F2F2),
    tertiary = Color(0xFFF4F4F2),
    onTertiary = Color(0xFF050506),
    tertiaryContainer = Color(0xFF191919),
    onTertiaryContainer = Color(0xFFF4F4F2),
    background = Color(0xFF050506),
    onBackground = Color(0xFFF4F4F2),
    surface = Color(0xFF050506),
    onSurface = Color(0xFFF4F4F2),
    surfaceVariant = Color(0xFF141414),
    onSurfaceVariant = Color(0xFF9A9EA7),
    error = Color(0xFFF4F4F2),
    outline = Color(0xFF5A5A5A),
    outlineVariant = Color(0xFF2A2A2A),
    surfaceContainer = Color(0xFF0F0F0F),
    surfaceContainerHigh = Color(0xFF14161A),
    surfaceContainerHighest = Color(0xFF1F1F1F),
    surfaceContainerLow = Color(0xFF080808),
    surfaceContainerLowest = Color(0xFF050506),
)

/** Near-black ink for marks drawn on light accent surfaces: checks, selected glyphs, glass controls. */
val vinyl = Color(0xFF050506)

/**
 * Corner radii grow from 6 dp for extraSmall to 24 dp for extraLarge; components pick a size by
 * their Material shape role.
 */
private val XxwShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * The family holds a single bold face, so every weight asked of it resolves to that one font file.
 */
private val headlineFont = FontFamily(
    Font(R.font.ysmusic_headline_bold, FontWeight.Bold),
)

/**
 * Disabling synthesis stops Compose from faking bold or italic on top of the already bold face;
 * size, line height and spacing come from the receiver unchanged.
 */
private fun TextStyle.withHeadlineFont(): TextStyle = copy(
    fontFamily = headlineFont,
    fontSynthesis = FontSynthesis.None,
)

/**
 * Starts from the Material defaults and swaps only the font family, so all thirty styles, body and
 * label text included, keep their default metrics but render in the headline face. The opt-in is
 * needed because the Emphasized styles are experimental API.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
private val appTypography = Typography().let { typography ->
    typography.copy(
        displayLarge = typography.displayLarge.withHeadlineFont(),
        displayMedium = typography.displayMedium.withHeadlineFont(),
        displaySmall = typography.displaySmall.withHeadlineFont(),
        headlineLarge = typography.headlineLarge.withHeadlineFont(),
        headlineMedium = typography.headlineMedium.withHeadlineFont(),
        headlineSmall = typography.headlineSmall.withHeadlineFont(),
        titleLarge = typography.titleLarge.withHeadlineFont(),
        titleMedium = typography.titleMedium.withHeadlineFont(),
        titleSmall = typography.titleSmall.withHeadlineFont(),
        bodyLarge = typography.bodyLarge.withHeadlineFont(),
        bodyMedium = typography.bodyMedium.withHeadlineFont(),
        bodySmall = typography.bodySmall.withHeadlineFont(),
        labelLarge = typography.labelLarge.withHeadlineFont(),
        labelMedium = typography.labelMedium.withHeadlineFont(),
        labelSmall = typography.labelSmall.withHeadlineFont(),
        displayLargeEmphasized = typography.displayLargeEmphasized.withHeadlineFont(),
        displayMediumEmphasized = typography.displayMediumEmphasized.withHeadlineFont(),
        displaySmallEmphasized = typography.displaySmallEmphasized.withHeadlineFont(),
        headlineLargeEmphasized = typography.headlineLargeEmphasized.withHeadlineFont(),
        headlineMediumEmphasized = typography.headlineMediumEmphasized.withHeadlineFont(),
        headlineSmallEmphasized = typography.headlineSmallEmphasized.withHeadlineFont(),
        titleLargeEmphasized = typography.titleLargeEmphasized.withHeadlineFont(),
        titleMediumEmphasized = typography.titleMediumEmphasized.withHeadlineFont(),
        titleSmallEmphasized = typography.titleSmallEmphasized.withHeadlineFont(),
        bodyLargeEmphasized = typography.bodyLargeEmphasized.withHeadlineFont(),
        bodyMediumEmphasized = typography.bodyMediumEmphasized.withHeadlineFont(),
        bodySmallEmphasized = typography.bodySmallEmphasized.withHeadlineFont(),
        labelLargeEmphasized = typography.labelLargeEmphasized.withHeadlineFont(),
        labelMediumEmphasized = typography.labelMediumEmphasized.withHeadlineFont(),
        labelSmallEmphasized = typography.labelSmallEmphasized.withHeadlineFont(),
    )
}

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun AlsalinTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The color scheme comes from Appearance.appScheme with the current context rather than being
    // fixed in this file.
    val scheme = Appearance.appScheme(context)
    // Keeps the screen density and scales only fonts: for example, a system font scale of 1.15 and
    // an Appearance.fontScale of 1.2 give 1.38, so sp text grows 38 percent while dp layout stays
    // the same.
    val base = LocalDensity.current
    // Apply the app's own font scale on top of the system one.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * Appearance.fontScale),
    ) {
        // MotionScheme.expressive selects the springier expressive animation specs for components
        // that read motion from the theme.
        MaterialExpressiveTheme(
            colorScheme = scheme,
            motionScheme = MotionScheme.expressive(),
            shapes = XxwShapes,
            typography = appTypography,
            content = content,
        )
    }
}
