package com.alsalin.android

import android.os.Build
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.StateFlow

private val PlayerInk = Color(0xFFF4F4F2)
private val PlayerMuted = Color(0xFFB9BDC4)

/**
 * Лента текста песни: индикатор загрузки, сообщение об ошибке,
 * синхронизированные строки или простой текст.
 */
@Composable
private fun LyricsCarousel(
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    size: Float,
    opacity: Float,
    modifier: Modifier,
    onSeek: (Float) -> Unit,
    PlayerAccent: Color,
    style: LyricsStyle = LyricsStyle.DEFAULT,
    tint: Color = Color.White,
) {
    val lyrics = state.lyrics
    // Order matters: loading is checked first, so nothing stale shows while a load runs. After the
    // null branch, lyrics is non-null for the rest of the when.
    when {
        state.isLyricsLoading -> Box(modifier, contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PlayerAccent)
        }
        lyrics == null -> Box(modifier, contentAlignment = Alignment.Center) {
            Text(
                text = state.lyricsError ?: "Текст пока не найден",
                color = PlayerMuted,
                textAlign = TextAlign.Center,
            )
        }
        lyrics.hasTimings -> BoxWithConstraints(modifier) {
            val lines = lyrics.lines
            val isYandex = style == LyricsStyle.YANDEX
            // Контекст — на любом стиле, кроме DEFAULT. Karaoke-эффекты —
            // только когда анимации разрешены (lyricsAnimated + motionEnabled).
            val showContext = style != LyricsStyle.DEFAULT
            val animate = motionEnabled()
            // Karaoke needs both the lyrics setting and motion to be enabled.
            val karaoke = Appearance.lyricsAnimated && animate

            val clock = rememberLyricsClock(state, progressFlow, karaoke)
            // derivedStateOf: перекомпоновка только при смене активной строки.
            val active = remember(lines, clock) { derivedStateOf { lyricsActiveIndex(this, clock, lines) } }.value
            val listState = rememberLazyListState()

            // Целевая позиция активной строки: Я.Музыка ~40% от верха viewport, остальные — ~28%.
            val anchor = if (isYandex) 0.40f else 0.28f
            // Puts the active line near the anchor fraction of the height. For example, 800 dp *
            // 0.28 - 30 dp = 194 dp. Clamped to zero on very short views.
            val topPad = (maxHeight * anchor - 30.dp).coerceAtLeast(0.dp)
            // Room below the list so the last lines can still scroll up to the anchor.
            val bottomPad = maxHeight * 0.6f

            // Авто-скролл к активной строке — только для синхронизированного текста.
            LaunchedEffect(active, lyrics, maxHeight, size, animate) {
                scrollLyrics(active, listState, animate, anchor)
            }

            // 25 предвычисленных blur-уровней; на API < 31 список пуст.
            val density = LocalDensity.current
            // Keyed on density because the pixel radii depend on it.
            val lyricBlur = remember(density) {
                val levels = ArrayList<RenderEffect?>(25)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    for (i in 0 until 25) {
                        // Level i is a radius of i * 0.25 dp, so the range is 0 to 6 dp. For
                        // example, i = 8 at density 2.0 gives 2 dp, which is 4 px.
                        val radiusPx = with(density) { (i.toFloat() * 0.25f).dp.toPx() }
                        levels.add(
                            if (radiusPx <= 0.5f) null
                            else BlurEffect(radiusPx, radiusPx, TileMode.Decal),
                        )
                    }
                }
                levels
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(top = topPad, bottom = bottomPad),
                horizontalAlignment = if (isYandex) Alignment.CenterHorizontally else Alignment.Start,
            ) {
                itemsIndexed(lines) { index, line ->
                    LyricsRow(
                        line = line,
                        index = index,
                        active = active,
                        lines = lines,
                        state = state,
                        onSeek = onSeek,
                        style = style,
                        animate = animate,
                        tint = tint,
                        showContext = showContext,
                        inactiveOpacity = opacity,
                        fontSize = size,
                        lyricBlur = lyricBlur,
                        clock = clock,
                        karaokeOn = karaoke,
                    )
                }
            }
        }
        else -> LazyColumn(
            modifier = modifier,
            contentPadding = PaddingValues(vertical = 24.dp),
        ) {
            item {
                Text(
                    text = "Без синхронизации",
                    modifier = Modifier.fillMaxWidth(),
                    color = PlayerMuted,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            item {
                Text(
                    text = lyrics.plain ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    style = MaterialTheme.typography.titleLarge,
                    color = PlayerInk,
                    textAlign = TextAlign.Center,
                    lineHeight = (size * 1.4f).sp,
                    fontSize = size.sp,
                )
            }
        }
    }
}
