package com.alsalin.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Expressive seek bar of the full player screen.
// It draws the track, the filled active segment and the handle, and forwards
// drag events to the supplied callbacks.
@Composable
private fun ExpressiveSeekBar(
    value: Float,
    onChange: (Float) -> Unit,
    onCommit: (Float) -> Unit,
    onEnd: () -> Unit,
    enabled: Boolean,
    accent: Color,
) {
    val interactionMod = Modifier
        .fillMaxWidth()
        .height(52.dp)
        .seekTrack(value, enabled, "Перемотка", onChange = onChange, onCommit = onCommit, onEnd = onEnd)
    Box(modifier = interactionMod) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val h = 28.dp.toPx()
            // Centres the 28dp track vertically: 12dp above it in the 52dp bar.
            val top = (size.height - h) / 2f
            // Out-of-range values are clamped, so the handle never leaves the track.
            val x = size.width * value.coerceIn(0f, 1f)
            val hH = 6.dp.toPx()
            val corner = CornerRadius(h / 2f, h / 2f)
            // The active segment stops 6dp before the handle and the inactive one starts 6dp after
            // it, leaving a 12dp gap around the handle.
            val activeEnd = (x - hH).coerceAtLeast(0f)
            // Drawn only when some width remains before the gap. Its width is raised to at least
            // half the track height (14dp) so the rounded ends still fit.
            if (activeEnd > 0f) drawRoundRect(
                color = accent,
                topLeft = Offset(0f, top),
                size = Size(activeEnd.coerceAtLeast(h / 2f), h),
                cornerRadius = corner,
            )
            val inactiveStart = (x + hH).coerceAtMost(size.width)
            if (inactiveStart < size.width) drawRoundRect(
                color = Color.White.copy(alpha = .18f),
                topLeft = Offset(inactiveStart, top),
                size = Size(size.width - inactiveStart, h),
                cornerRadius = corner,
            )
            val handleW = 5.dp.toPx()
            // Keeps the handle fully inside the bar at value 0 and 1.
            val handleX = (x - handleW / 2f).coerceIn(0f, size.width - handleW)
            drawRoundRect(
                color = accent,
                topLeft = Offset(handleX, 0f),
                size = Size(handleW, size.height),
                cornerRadius = CornerRadius(handleW / 2f, handleW / 2f),
            )
        }
    }
}
