/*
 * Draws an equalizer panel that shows a list of band gains and reports edits through onChange
 * without storing the gains itself. The caller must pass the updated list back in as bands for the
 * view to change. A saveable flag switches between two modes. The simple mode draws a three-axis
 * tone triangle and offers preset chips. The advanced mode plots the bands as a line graph with
 * one vertical slider per band. Presets are matched against bands by list equality, and the tone
 * diagram reads indices 0 to 4, so it expects five bands.
 */
package com.alsalin.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Each preset pairs a label with per-band gains in dB. The first entry is the flat one the reset
 * button sends, so it must stay first. Its zeros take their count from equalizerFrequencies, while
 * the other presets have five fixed values.
 */
private val equalizerPresets = listOf(
    "Баланс" to List(equalizerFrequencies.size) { 0 },
    "Больше баса" to listOf(7, 4, 0, -1, -1),
    "Больше высоких" to listOf(-1, 0, 1, 4, 7),
    "Голос" to listOf(-4, -1, 5, 4, 0)
)

@Composable
fun EqualizerControls(bands: List<Int>, onChange: (List<Int>) -> Unit) {
    // The flag starts false, so the simple view shows first, and rememberSaveable keeps the chosen
    // mode across recreation.
    var manual by rememberSaveable { mutableStateOf(false) }
    val accent = Appearance.accentColor
    val panel = MaterialTheme.colorScheme.surfaceContainerHigh
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            FilterChip(selected = !manual, onClick = { manual = false }, label = { Text("Простой") }, modifier = Modifier.weight(1f))
            FilterChip(selected = manual, onClick = { manual = true }, label = { Text("Расширенный") }, modifier = Modifier.weight(1f))
        }
        if (manual) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(panel, RoundedCornerShape(18.dp))
            ) {
                // The gap insets the graph from the panel edges. Index 0 maps to x = gap and
                // lastIndex maps to width - gap, so with width 300 px and gap 16 px, index 2 of 5
                // lands at 16 + 268 * 2 / 4 = 150.
                val gap = 16.dp.toPx()
                val points = bands.mapIndexed { index, value ->
                    val x = gap + (size.width - gap * 2f) * index / bands.lastIndex
                    // A gain of +12 maps to gap below the top, -12 to gap above the bottom, and 0
                    // to the middle. With a height of 96 and a gap of 16, a value of 6 gives 48 -
                    // 0.5 * 32 = 32.
                    val y = size.height / 2f - value / 12f * (size.height / 2f - gap)
                    Offset(x, y)
                }
                // Faint guides sit at quarter, half and three-quarter height, and the half line
                // coincides with 0 dB.
                listOf(0.25f, 0.5f, 0.75f).forEach { portion ->
                    val y = size.height * portion
                    drawLine(Color.White.copy(alpha = 0.12f), Offset(gap, y), Offset(size.width - gap, y))
                }
                // zipWithNext pairs neighbouring points, so n points give n - 1 segments.
                points.zipWithNext().forEach { (first, second) ->
                    drawLine(accent, first, second, strokeWidth = 2.dp.toPx())
                }
                points.forEach { drawCircle(accent, 3.dp.toPx(), it) }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                bands.forEachIndexed { index, value ->
                    val hz = equalizerFrequencies[index]
                    // Two frequencies get short labels, and every other frequency prints as its
                    // plain integer.
                    val label = when (hz) {
                        3600 -> "3,6 к"
                        14000 -> "14 к"
                        else -> hz.toString()
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Only positive values get an explicit plus sign, because negative numbers
                        // already carry theirs and zero prints as 0.
                        Text(if (value > 0) "+$value" else "$value", style = MaterialTheme.typography.labelSmall)
                        // Each change copies the current bands and replaces only this index with
                        // the rounded value, so a drag to 3.6 sends 4. Other bands keep their
                        // values from the last bands the caller supplied.
                        Slider(
                            value = value.toFloat(),
                            onValueChange = { changed ->
                                val next = bands.toMutableList()
                                next[index] = changed.roundToInt()
                                onChange(next)
                            },
                            modifier = Modifier
                                .size(44.dp, 152.dp)
                                .layout { measurable, constraints ->
                                    // Measure with swapped axes and rotate so the slider runs vertically
                                    val placeable = measurable.measure(
                                        constraints.copy(
                                            minWidth = constraints.minHeight,
                                            maxWidth = constraints.maxHeight,
                                            minHeight = constraints.minWidth,
                                            maxHeight = constraints.maxWidth
                                        )
                                    )
                                    // The size is 44 by 152, so the slider was measured 152 wide
                                    // and 44 tall, and the layout reports the swapped 44 by 152
                                    // footprint. The offsets x = (44 - 152) / 2 = -54 and y = 54
                                    // centre the unrotated slider on that box, so rotating about
                                    // its centre fills it exactly.
                                    layout(placeable.height, placeable.width) {
                                        placeable.placeWithLayer(
                                            x = (placeable.height - placeable.width) / 2,
                                            y = (placeable.width - placeable.height) / 2
                                        ) {
                                            // Turning by -90 degrees puts the slider's right end,
                                            // the +12 maximum, at the top.
                                            rotationZ = -90f
                                        }
                                    }
                                }
                                .semantics { contentDescription = "$hz Гц, $value дБ" },
                            valueRange = -12f..12f
                        )
                        Text(label, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Reset sends the flat first preset, and the button is disabled once every band is
            // already zero.
            OutlinedButton(onClick = { onChange(equalizerPresets.first().second) }, enabled = bands.any { it != 0 }) { Text("Сброс") }
        } else {
            ToneDiagram(bands, accent, Modifier
                .fillMaxWidth()
                .height(172.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                Text("Бас", style = MaterialTheme.typography.labelMedium)
                Text("Середина", style = MaterialTheme.typography.labelMedium)
                Text("Верх", style = MaterialTheme.typography.labelMedium)
            }
            // chunked(2) lays the four presets out as two rows of two equal-width chips.
            equalizerPresets.chunked(2).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { (label, values) ->
                        FilterChip(selected = bands == values, onClick = { onChange(values) }, label = { Text(label) }, modifier = Modifier.weight(1f))
                    }
                }
            }
            // Custom bands that match no preset get a button that switches to advanced mode.
            if (equalizerPresets.none { it.second == bands }) TextButton(onClick = { manual = true }) { Text("Далее") }
        }
    }
}

@Composable
private fun ToneDiagram(bands: List<Int>, accent: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // A radius of 45% of the shorter side keeps the outer ring and the points inside the
        // canvas.
        val radius = size.minDimension * 0.45f
        // These are unit vectors 120 degrees apart pointing lower-left, up and lower-right,
        // because canvas y grows downward.
        val axes = listOf(Offset(-0.866f, 0.5f), Offset(0f, -1f), Offset(0.866f, 0.5f))
        // The five bands collapse into three axes: the mean of bands 0 and 1, band 2 alone, and
        // the mean of bands 3 and 4.
        val values = listOf((bands[0] + bands[1]) / 2f, bands[2].toFloat(), (bands[3] + bands[4]) / 2f)
        // Reference rings sit at 35%, 67% and 100% of the radius.
        listOf(0.35f, 0.67f, 1f).forEach { scale ->
            drawCircle(accent.copy(alpha = 0.18f), radius * scale, center, style = Stroke(1.dp.toPx()))
        }
        axes.forEach { axis ->
            drawLine(
                accent.copy(alpha = 0.22f),
                center,
                Offset(center.x + axis.x * radius, center.y + axis.y * radius)
            )
        }
        val points = axes.mapIndexed { index, axis ->
            val magnitude = values[index] * 0.026f + 0.62f
            Offset(
                center.x + axis.x * radius * magnitude,
                center.y + axis.y * radius * magnitude
            )
        }
        // The closed triangle is first filled translucently and then outlined, so its edge stays
        // crisp over the fill.
        val path = Path().apply {
            moveTo(points[0].x, points[0].y)
            lineTo(points[1].x, points[1].y)
            lineTo(points[2].x, points[2].y)
            close()
        }
        drawPath(path, accent.copy(alpha = 0.21f))
        drawPath(path, accent, style = Stroke(1.5.dp.toPx()))
        points.forEach { drawCircle(accent, 4.dp.toPx(), it) }
    }
}
