/*
 * Renders a lyric line as karaoke text whose letters light up in time with playback.
 * rememberLyricsClock turns the player state and a progress flow into a millisecond clock, which
 * can be smoothed frame by frame. letterGroups splits the line into per-word runs of visible
 * letters, each with a fixed time step. KaraokeLine draws the text dimmed and passes its
 * TextLayoutResult through onTextLayout into state that the draw cache reads. Each frame it paints
 * the sung prefix in full color and lifts the current letter, reading the clock only while
 * drawing.
 */
package com.alsalin.android

import android.icu.text.BreakIterator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.alsalin.core.lyrics.LyricLine
import com.alsalin.core.lyrics.LyricWord
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sin

/**
 * One word's timed run: letters are grapheme ranges into the line text, and each letter starts
 * stepMs after the previous one, beginning at timeMs.
 */
private data class LetterGroup(
    val timeMs: Long,
    val stepMs: Double,
    val letters: List<IntRange>,
)

/**
 * Uses endMs when present, otherwise the next line's start, and falls back to 2000 ms when the
 * span is zero or negative.
 */
fun LyricLine.durationUntil(nextMs: Long): Long {
    val end = endMs ?: nextMs
    return (end - timeMs).takeIf { it > 0 } ?: 2_000
}

@Composable
internal fun rememberLyricsClock(
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    smooth: Boolean,
): State<Long> {
    val progress by progressFlow.collectAsStateWithLifecycle()
    val player = state.player
    val duration = player.durationMs
    // While playing with a known duration, the position comes from the progress fraction, e.g.
    // 0.25 of 200_000 ms gives 50_000. Otherwise the player's reported position is used.
    val frameDrivenPosition = if (player.isPlaying && duration > 0) {
        (duration * progress.toDouble()).roundToLong()
    } else {
        player.positionMs
    }
    // Paused or unsmoothed playback gets the raw position, with no per-frame loop.
    if (!smooth || !player.isPlaying) return rememberUpdatedState(frameDrivenPosition)
    // Keyed on the song so the clock state is replaced on a track change rather than carrying the
    // old position over.
    val clock = remember(player.song) { mutableLongStateOf(frameDrivenPosition) }
    // Interpolate the position between progress updates using frame timestamps.
    LaunchedEffect(clock, frameDrivenPosition, state.playbackSpeed, duration) {
        // The first frame timestamp is the zero point; every new progress value, speed or duration
        // restarts the effect and re-anchors here.
        val baseFrame = withFrameNanos { it }
        clock.longValue = frameDrivenPosition
        while (true) {
            val frameTime = withFrameNanos { it }
            val elapsedMs = (frameTime - baseFrame) / 1_000_000.0
            // Extrapolates from the last known position scaled by speed, e.g. 10_000 ms plus 100
            // ms elapsed at 1.5x gives 10_150. It is capped at the duration, or uncapped when the
            // duration is unknown.
            clock.longValue = (
                frameDrivenPosition + (elapsedMs * state.playbackSpeed).toLong()
                ).coerceAtMost(if (duration > 0) duration else Long.MAX_VALUE)
        }
    }
    return clock
}

@Composable
internal fun KaraokeLine(
    line: LyricLine,
    durationMs: Long,
    clock: State<Long>,
    animate: Boolean,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    if (!animate) {
        Text(
            text = line.text,
            style = style,
            color = color,
            modifier = modifier,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
        return
    }

    // Letter timing depends only on the line and its duration, so it is recomputed just when those
    // change.
    val groups = remember(line, durationMs) { letterGroups(line, durationMs) }
    val layoutState = remember(line.text) { mutableStateOf<TextLayoutResult?>(null) }
    // Reading layoutState inside the cache block lets Compose rebuild the cache when a new layout
    // arrives. Reading clock.value only inside onDrawWithContent means time changes trigger
    // redraws, not rebuilds.
    val onBuildDrawCache = remember(layoutState, clock, groups, color) {
        val build: CacheDrawScope.() -> DrawResult = build@{
            val layout = layoutState.value
            if (layout == null) return@build onDrawWithContent { drawContent() }

            // End offset of the last shown line after ellipsis truncation, so highlight paths
            // never cover hidden characters.
            val visibleEnd = layout.getLineEnd(layout.lineCount - 1, visibleEnd = true)
            val pathCache = hashMapOf<Int, Path>()
            val charPathCache = hashMapOf<IntRange, Path>()

            onDrawWithContent {
                val currentMs = clock.value
                // Picks the last group in list order that has started. Before the first word
                // starts, the whole line stays dimmed.
                val active = groups.lastOrNull { it.timeMs <= currentMs }
                if (active == null) {
                    drawContent()
                    return@onDrawWithContent
                }
                val elapsed = currentMs - active.timeMs
                // With stepMs 100 and 250 ms elapsed, the index is 2: letters 0 and 1 are done and
                // letter 2 is active. An index equal to the letter count means the group is
                // finished.
                val activeIndex = (elapsed / active.stepMs).toInt().coerceAtMost(active.letters.size)
                val activeRange = active.letters.getOrNull(activeIndex)?.takeIf { it.last < visibleEnd }
                // Painting stops at the active letter's start. For a finished group it stops just
                // past its last letter.
                val paintedEnd = (active.letters.getOrNull(activeIndex)?.first ?: (active.letters.last().last + 1))
                    .coerceAtMost(visibleEnd)

                // The current letter is drawn lifted in the highlight color; the rest of the line stays in place.
                activeRange?.let { range ->
                    val charPath = charPathCache.getOrPut(range) {
                        layout.getPathForRange(range.first, range.last + 1)
                    }
                    // Fraction of the current step elapsed; at 0.5 the sine gives the full 2 dp
                    // lift, returning to 0 at the step's end.
                    val within = ((elapsed - activeIndex * active.stepMs) / minOf(active.stepMs, 180.0))
                        .coerceIn(0.0, 1.0)
                    val lift = (sin(PI * within) * 2.dp.toPx()).toFloat()

                    // The dimmed text is drawn everywhere except the active letter, so the lifted
                    // copy leaves no dim duplicate behind.
                    clipPath(charPath, ClipOp.Difference) {
                        this@onDrawWithContent.drawContent()
                    }
                    translate(top = -lift) {
                        clipPath(charPath, ClipOp.Intersect) {
                            drawText(layout, color)
                        }
                    }
                } ?: drawContent()
                // Letters before the current one are fully highlighted.
                if (paintedEnd > 0) {
                    // Paths are cached per end offset for the life of this cache, which lasts
                    // until the layout, clock, groups or color change.
                    clipPath(pathCache.getOrPut(paintedEnd) {
                        layout.getPathForRange(0, paintedEnd)
                    }) {
                        drawText(layout, color)
                    }
                }
            }
        }
        build
    }
    // The base text is drawn at 32% of the color's alpha; the highlight is drawn over it at full
    // color.
    Text(
        text = line.text,
        style = style,
        color = color.copy(alpha = color.alpha * 0.32f),
        modifier = modifier.drawWithCache(onBuildDrawCache),
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = remember(layoutState) {
            { layout: TextLayoutResult -> layoutState.value = layout }
        },
    )
}

private fun letterGroups(line: LyricLine, durationMs: Long): List<LetterGroup> {
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(line.text)
    val letters = mutableListOf<IntRange>()
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
        // Clusters made only of whitespace are left out, so spaces take no time step.
        if (line.text.substring(start, end).any { !it.isWhitespace() }) letters += start until end
        start = end
        end = iterator.next()
    }
    val lineEndMs = line.timeMs + durationMs
    // Lines without word timing become one word spanning the whole text and the whole line
    // duration.
    val words = line.words.ifEmpty {
        listOf(LyricWord(0, line.text.length, line.timeMs, lineEndMs))
    }
    return words.mapIndexedNotNull { index, word ->
        val wordLetters = letters.filter { it.first in word.startOffset until word.endOffset }
        if (wordLetters.isEmpty()) return@mapIndexedNotNull null
        val nextMs = words.getOrNull(index + 1)?.timeMs ?: lineEndMs
        // A word's span ends at whichever comes first, its own end or the next word's start.
        val elementEndMs = minOf(word.endMs ?: nextMs, nextMs)
        val natural = (elementEndMs - word.timeMs).coerceAtLeast(1L).toDouble() / wordLetters.size
        // Each letter gets an equal share of the span, capped at 110 ms. Five letters over 1000 ms
        // step every 110 ms, while four letters over 200 ms step every 50 ms.
        LetterGroup(word.timeMs, minOf(natural, 110.0), wordLetters)
    }
}
