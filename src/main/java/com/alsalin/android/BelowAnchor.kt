package com.alsalin.android

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Opens a popup below its anchor, right-aligned to the anchor (or to its centre
// when openFromAnchorCenter is set), and flips it above when it would pass the bottom edge.

internal class BelowAnchor(
    private val gapPx: Int,
    private val panelInsetPx: Int,
    private val openFromAnchorCenter: Boolean,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val margin = 12
        val right = if (openFromAnchorCenter) anchorBounds.center.x + panelInsetPx else anchorBounds.right
        // The upper bound is floored at margin so coerceIn never gets an empty range. A popup
        // wider than the window pins to the left margin.
        val x = (right - popupContentSize.width)
            .coerceIn(margin, (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin))
        var y = if (openFromAnchorCenter) anchorBounds.center.y - panelInsetPx else anchorBounds.bottom + gapPx
        // The popup flips above the anchor when its bottom would come within 12px of the window
        // edge. The flipped y stays at least 12px from the top.
        if (y + popupContentSize.height > windowSize.height - margin) {
            y = (anchorBounds.top - gapPx - popupContentSize.height).coerceAtLeast(margin)
        }
        return IntOffset(x, y)
    }
}
