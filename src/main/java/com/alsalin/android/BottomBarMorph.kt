/*
 * Lays out the bottom area that morphs a full navigation bar into a small round unfold button as
 * the fold fraction goes from 0 to 1, with an optional mini player placed above it. The fold State
 * is read only inside layout and graphicsLayer lambdas, so changes to it re-run those phases
 * instead of recomposing this function. The folded flag separately decides whether the round
 * button takes clicks, and miniShown both reserves height for the mini player and toggles its
 * visibility.
 */
package com.alsalin.android

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * The fold parameter drives continuous geometry, while folded is a discrete flag used only to
 * enable the unfold click.
 */
@Composable
internal fun BottomBarMorph(
    fold: State<Float>, // 0f = развёрнута, 1f = свёрнута
    folded: Boolean,
    miniShown: Boolean,
    selected: FeedTab,
    onSelect: (FeedTab) -> Unit,
    onUnfold: () -> Unit,
    mini: @Composable () -> Unit,
    showPlaybackLabel: Boolean = false,
) {
    val d = LocalDensity.current
    val bar = navBarHeight()
    // The inset is kept in pixels for the transform origin below and converted to dp for padding
    // and heights.
    val insetBottom = WindowInsets.navigationBars.getBottom(d)
    val navBottom = with(d) { insetBottom.toDp() }
    // Высота нижнего блока: системная навигация, зазор 10dp и сама панель.
    val bottomBlockHeight = navBottom + 10.dp + bar
    val circleSize = 52.dp
    // The extra 60dp switches at once when miniShown changes, while the mini player itself
    // animates in or out.
    val miniH = if (miniShown) 60.dp else 0.dp
    Box(
        Modifier.fillMaxWidth().height(bottomBlockHeight + miniH),
        contentAlignment = Alignment.TopStart,
    ) {
        // Панель навигации сжимается по ширине и масштабу до кружка по мере сворачивания.
        Box(
            Modifier
                .fillMaxSize()
                .layout { measurable, constraints ->
                    val t = fold.value
                    val collapsedWidth = (bar + 32.dp).roundToPx()
                    // Width is interpolated linearly from the full width to the collapsed width,
                    // e.g. maxWidth 1080px, collapsedWidth 200px and t 0.5 give 1080 + (200 −
                    // 1080) × 0.5 = 640px.
                    val width = (constraints.maxWidth + (collapsedWidth - constraints.maxWidth) * t).roundToInt()
                    val placeable = measurable.measure(
                        Constraints(width, width, 0, constraints.maxHeight),
                    )
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        // Placing at maxHeight minus the child height keeps the shrinking bar
                        // pinned to the bottom edge.
                        placeable.place(0, constraints.maxHeight - placeable.height)
                    }
                }
                .graphicsLayer {
                    val t = fold.value
                    // Scale runs from 1 at t 0 to circleSize / bar at t 1, so if bar were 64dp the
                    // fully folded scale would be 52 / 64 = 0.8125.
                    val scale = (circleSize.toPx() / bar.toPx() - 1f) * t + 1f
                    scaleX = scale
                    scaleY = scale
                    // The pivot sits 16dp from the left and just above the navigation inset plus
                    // the 10dp gap, matching where the round button is padded, so scaling shrinks
                    // toward that button.
                    transformOrigin = TransformOrigin(
                        16.dp.toPx() / size.width,
                        1f - (insetBottom + 10.dp.toPx()) / size.height,
                    )
                },
            contentAlignment = Alignment.BottomStart,
        ) {
            // The fold lambda lets the navigation read the fraction lazily rather than as a
            // recomposed value.
            AppNavigation(
                selected = selected,
                onSelect = onSelect,
                fold = { fold.value },
                showPlaybackLabel = showPlaybackLabel,
            )
            // Кнопка-кружок проявляется во второй половине сворачивания и
            // становится кликабельной только в свёрнутом состоянии.
            Box(
                Modifier
                    .padding(start = 16.dp, bottom = navBottom + 10.dp)
                    .size(bar)
                    .graphicsLayer { alpha = ((fold.value - 0.45f) / 0.55f).coerceIn(0f, 1f) }
                    .then(
                        if (folded) Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = "Развернуть навигацию",
                            role = Role.Button,
                            onClick = onUnfold,
                        ) else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The silver disc is 14dp smaller than its bar-sized parent, whose alpha is 0 up
                // to fold 0.45, then rises linearly to 1 at fold 1, e.g. 0.5 at fold 0.725.
                Box(
                    Modifier.size(bar - 14.dp).clip(CircleShape).background(Appearance.silver),
                    contentAlignment = Alignment.Center,
                ) {
                    // The disc shows the glyph of the currently selected tab, so the folded state
                    // still indicates which tab is active.
                    NavigationGlyphIcon(navGlyphOf(selected), vinyl)
                }
            }
        }
        Box(
            Modifier
                .fillMaxSize()
                .layout { measurable, constraints ->
                    val t = fold.value
                    // Мини-плеер сдвигается вправо от кружка и опускается по мере сворачивания.
                    val hiddenExpandedShift = ((circleSize + 6.dp).toPx() * t).roundToInt()
                    // Narrowing by the same shift used for x keeps the mini player's right edge
                    // fixed while its left edge moves past the circle.
                    val width = constraints.maxWidth - hiddenExpandedShift
                    val placeable = measurable.measure(
                        Constraints(width, width, 0, constraints.maxHeight),
                    )
                    // At t 0 the mini player's bottom touches the top of the bottom block; at t 1
                    // it drops by bar plus 4dp to sit beside the circle.
                    val collapseTravel = ((bar + 4.dp).toPx() * t).roundToInt()
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.place(
                            x = hiddenExpandedShift,
                            y = constraints.maxHeight -
                                bottomBlockHeight.roundToPx() -
                                placeable.height +
                                collapseTravel,
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // With miniShown false the reserved height is already zero, so the exit animation
            // plays in a box without that extra space.
            AnimatedVisibility(visible = miniShown) { mini() }
        }
    }
}
