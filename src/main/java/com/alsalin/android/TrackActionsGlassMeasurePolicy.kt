/*
 * Lays out a full-screen scrim and a fixed-width panel anchored to a trigger button, and grows the
 * panel out of the button's bounds as progress runs from 0 to 1. The first measurable must be the
 * scrim and the second the panel. The anchor is made local by subtracting dialogOrigin. The panel
 * is then clamped inside the side margins and the inset-adjusted top and bottom.
 */
package com.alsalin.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class TrackActionsGlassMeasurePolicy(
    private val insets: WindowInsets,
    private val anchorCenter: Offset?,
    private val positioned: Boolean,
    private val trigger: MenuAnchor?,
    private val dialogOrigin: MutableState<Offset>,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val motion: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val margin = 14.dp.roundToPx()
        val top = insets.getTop(this) + 8.dp.roundToPx()
        val bottom = height - insets.getBottom(this) - 12.dp.roundToPx()
        val scrim = measurables[0].measure(Constraints.fixed(width, height))
        // The panel is 256dp wide unless the width minus both margins is smaller. For example, at
        // density 1 a 280px width gives 252px.
        val panelWidth = 256.dp.roundToPx().coerceAtMost(width - margin * 2)
        val panel = measurables[1].measure(
            Constraints(
                minWidth = panelWidth,
                maxWidth = panelWidth,
                maxHeight = (bottom - top).coerceAtLeast(0),
            )
        )
        // The anchor counts only once positioned; otherwise the bottom-right default below is
        // used.
        val local = if (anchorCenter != null && positioned) anchorCenter - dialogOrigin.value else null
        // Without a trigger, the seed is a 42dp square.
        val seedWidth = if (trigger != null) trigger.size.width.toFloat() else 42.dp.toPx()
        val seedHeight = if (trigger != null) trigger.size.height.toFloat() else seedWidth
        // 无锚点时按钮默认落在右下角。
        val button = local ?: Offset(width - margin - seedWidth / 2f, bottom - seedHeight / 2f)
        // 按钮在左半屏则面板左对齐，否则右对齐；下方空间不少于上方则向下展开。
        val leftEdge = if (button.x < width / 2f) {
            button.x - seedWidth / 2f
        } else {
            button.x + seedWidth / 2f - panel.width
        }
        val upperEdge = if (bottom - button.y >= button.y - top) {
            button.y - seedHeight / 2f
        } else {
            button.y + seedHeight / 2f - panel.height
        }
        // The upper bound is raised to margin when the panel is too wide, so coerceIn always gets
        // a valid range.
        val x = leftEdge.roundToInt().coerceIn(margin, (width - margin - panel.width).coerceAtLeast(margin))
        val y = upperEdge.roundToInt().coerceIn(top, (bottom - panel.height).coerceAtLeast(top))
        return layout(width, height) {
            scrim.place(0, 0)
            // 面板随 progress 从触发按钮的尺寸与位置展开到最终位置。
            panel.placeWithLayer(x, y) {
                val p = progress.value.coerceIn(0f, 1f)
                alpha = when {
                    !motion -> 1f
                    !positioned -> 0f
                    // With a trigger the panel starts at 75% opacity; without one it fades in over
                    // the first third of progress.
                    trigger != null -> 0.25f * p + 0.75f
                    else -> (3f * p).coerceIn(0f, 1f)
                }
                transformOrigin = TransformOrigin(0f, 0f)
                // At p=0 the panel matches the seed size. For example, seed 42 on a 256 panel at
                // p=0.5 gives about 0.582.
                scaleX = (1f - p) * seedWidth / panel.width.coerceAtLeast(1) + p
                scaleY = (1f - p) * seedHeight / panel.height.coerceAtLeast(1) + p
                translationX = (button.x - seedWidth / 2f - x) * (1f - p)
                translationY = (button.y - seedHeight / 2f - y) * (1f - p)
                // Offscreen compositing applies alpha to the panel as one layer.
                compositingStrategy = CompositingStrategy.Offscreen
            }
        }
    }
}
