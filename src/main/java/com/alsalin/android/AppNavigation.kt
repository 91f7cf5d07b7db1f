/*
 * Draws the app's bottom tab bar, with each FeedTab mapped to a label and an icon, and its height
 * and shape taken from the Appearance settings. AppNavigation filters the visible tabs, finds the
 * selected index and relaunches moveNavigationThumb whenever that index or the tab count changes.
 * The thumb's value is a fraction of the bar width, so its offset is that value times maxWidth.
 * The fold lambda is read only inside the graphics layer block, where it sets the bar's alpha.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/** Tab labels as the bottom bar shows them. */
internal val FeedTab.label: String
    get() = when (this) {
        FeedTab.SEARCH -> "Поиск"
        FeedTab.WAVE -> "Волна"
        FeedTab.LIKES -> "Коллекция"
        FeedTab.ARTISTS -> "Артисты"
        FeedTab.SETTINGS -> "Настройки"
    }

/**
 * The when is exhaustive, so adding a FeedTab entry will not compile until it gets a glyph here;
 * LIKES and ARTISTS use the LIBRARY and ARTIST glyphs.
 */
internal fun navGlyphOf(tab: FeedTab): NavigationGlyph = when (tab) {
    FeedTab.SEARCH -> NavigationGlyph.SEARCH
    FeedTab.WAVE -> NavigationGlyph.WAVE
    FeedTab.LIKES -> NavigationGlyph.LIBRARY
    FeedTab.ARTISTS -> NavigationGlyph.ARTIST
    FeedTab.SETTINGS -> NavigationGlyph.SETTINGS
}

/** Bar height for the "Высота" setting: 56, 64 or 72 dp. */
@Composable
internal fun navBarHeight(): Dp = when (Appearance.navSize) {
    "compact" -> 56.dp
    "large" -> 72.dp
    else -> 64.dp
}

/** The spring the selection thumb and the folding bar move with. */
internal fun <T> navigationSpring(): SpringSpec<T> =
    spring(dampingRatio = 0.78f, stiffness = Spring.StiffnessMediumLow)

/**
 * Every glyph is drawn at 24dp with a null content description; AppNavigation supplies the tab's
 * accessible name through its Text or its semantics.
 */
@Composable
internal fun NavigationGlyphIcon(glyph: NavigationGlyph, tint: Color) {
    val modifier = Modifier.size(24.dp)
    when (glyph) {
        // WAVE is the only glyph drawn from an app drawable; the others use Material rounded
        // icons.
        NavigationGlyph.WAVE -> Icon(painterResource(R.drawable.ic_xxw_media), null, modifier, tint)
        NavigationGlyph.SEARCH -> Icon(Icons.Rounded.Search, null, modifier, tint)
        NavigationGlyph.LIBRARY -> Icon(Icons.Rounded.LibraryMusic, null, modifier, tint)
        NavigationGlyph.ARTIST -> Icon(Icons.Rounded.Person, null, modifier, tint)
        NavigationGlyph.SETTINGS -> Icon(Icons.Rounded.Settings, null, modifier, tint)
    }
}

/**
 * The bottom tab bar: one item per tab (the wave tab only when it is enabled) and a thumb that
 * slides under the selected one. Labels follow the "Подписи вкладок" setting; [showPlaybackLabel]
 * shows the selected tab's label even when labels are off. The bar fades out as [fold] goes to 1,
 * while [BottomBarMorph] shrinks it into its circle button.
 */
@Composable
internal fun AppNavigation(
    selected: FeedTab,
    onSelect: (FeedTab) -> Unit,
    fold: () -> Float,
    showPlaybackLabel: Boolean,
) {
    // With the wave tab hidden only four tabs remain, so every later tab shifts one index to the
    // left.
    val tabs = FeedTab.entries.filter { it != FeedTab.WAVE || Appearance.showWaveTab }
    // If the selected tab is not listed, such as WAVE while it is hidden, indexOf gives -1;
    // clamping to 0 parks the thumb under the first tab while no item is active.
    val index = tabs.indexOf(selected).coerceAtLeast(0)
    val bar = navBarHeight()
    val floating = Appearance.navFloating
    val navBottom = with(LocalDensity.current) { WindowInsets.navigationBars.getBottom(this).toDp() }
    // Any value other than "soft" or "square" falls back to a pill shape; "square" keeps 8dp
    // corners only when the bar floats.
    val shape: Shape = when (Appearance.navShape) {
        "soft" -> RoundedCornerShape(22.dp)
        "square" -> RoundedCornerShape(if (floating) 8.dp else 0.dp)
        else -> CircleShape
    }
    val motion = motionEnabled()
    // The thumb holds the left edge as a fraction of the bar width, e.g. index 2 of 5 tabs starts
    // at 0.4. It is remembered without keys, so this initial value is used only once.
    val thumb = remember { Animatable(index.toFloat() / tabs.size) }
    val dragging = remember { mutableStateOf(false) }
    // The effect restarts when the tab count changes as well as the index, so hiding the wave tab
    // re-targets the thumb. It passes the thumb's current value as the starting point.
    LaunchedEffect(index, tabs.size) { moveNavigationThumb(thumb, thumb.value, motion, index, tabs.size.toFloat(), dragging) }
    val base = MaterialTheme.colorScheme.surfaceContainer
    // A floating bar is inset 16dp at each side and lifted navBottom plus 10dp. A docked bar stays
    // full width and grows by that amount so its background reaches under the system bar. Alpha is
    // 1 minus fold times 1.6, e.g. fold 0.5 gives 0.2, and the bar is fully transparent from fold
    // 0.625.
    BoxWithConstraints(
        Modifier
            .padding(start = if (floating) 16.dp else 0.dp, end = if (floating) 16.dp else 0.dp, bottom = if (floating) navBottom + 10.dp else 0.dp)
            .fillMaxWidth()
            .height(if (floating) bar else bar + navBottom + 10.dp)
            .graphicsLayer { alpha = (1f - fold() * 1.6f).coerceIn(0f, 1f) }
            .then(
                if (Appearance.liquidGlass && Appearance.glassNav) Modifier.glassSurface(shape, base, true, real = true, kind = GlassKind.Bar)
                else Modifier.background(base, shape),
            ),
    ) {
        // The thumb and every column share this width, so a fraction times maxWidth lands on an
        // item edge: with 360dp and 5 tabs, 0.4 gives 144dp, which is 2 times 72dp.
        val itemWidth = maxWidth / tabs.size
        // The thumb is drawn before the Row so it sits behind the items; its offset lambda reads
        // thumb.value at layout time.
        Box(
            Modifier
                .offset { IntOffset((thumb.value * maxWidth.toPx()).toInt(), 0) }
                .width(itemWidth)
                .height(bar)
                .padding(6.dp)
                .then(
                    if (Appearance.liquidGlass) Modifier.glassSurface(shape, Appearance.accentColor, true, 0.35f, kind = GlassKind.Thumb)
                    else Modifier.background(MaterialTheme.colorScheme.secondaryContainer, shape),
                ),
        )
        // The Row is only one bar tall, so in docked mode the items sit at the top and the extra
        // inset height stays empty below them.
        Row(Modifier.fillMaxWidth().height(bar), verticalAlignment = Alignment.CenterVertically) {
            tabs.forEach { tab ->
                val active = tab == selected
                // "all" labels every tab and "active" labels only the selected one; any other
                // value labels the selected tab only when showPlaybackLabel is true.
                val showLabel = when (Appearance.navLabels) {
                    "all" -> true
                    "active" -> active
                    else -> active && showPlaybackLabel
                }
                val tint = if (active) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                // An unlabeled item gets the tab label as its content description, so screen
                // readers still announce every tab.
                Column(
                    Modifier
                        .width(itemWidth)
                        .fillMaxHeight()
                        .selectable(active, role = Role.Tab, onClick = { onSelect(tab) })
                        .then(if (showLabel) Modifier else Modifier.semantics { contentDescription = tab.label }),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    NavigationGlyphIcon(navGlyphOf(tab), tint)
                    if (showLabel) Text(tab.label, color = tint, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }
}
