package com.alsalin.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow

private val PlayerMuted = Color(0xFFB9BDC4)

/**
 * Seeking stays disabled while durationMs is 0, because a fraction of an unknown length has no
 * position.
 */
@Composable
private fun PlayerSeek(
    state: MusicUiState,
    progressFlow: StateFlow<Float>,
    onSeek: (Float) -> Unit,
    accent: Color,
    expressive: Boolean = false,
) {
    val progress     by progressFlow.collectAsStateWithLifecycle()
    // null = 未在拖 -> 跟播放走；拖动中 = 进度指示器暂停跟随等落点，
    // 避免拖到一半被播放进度“抢走”。
    var seeking by remember { mutableStateOf<Float?>(null) }
    // 换歌 -> 无论上次停在哪都回到跟播放位置。
    LaunchedEffect(state.player.song?.key()) { seeking = null }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (expressive) {
            ExpressiveSeekBar(
                value    = seeking ?: progress,
                onChange = { seeking = it },
                onCommit = onSeek,
                onEnd    = { seeking = null },
                enabled  = state.player.durationMs > 0,
                accent   = accent,
            )
        } else {
            ThinSeek(
                value     = seeking ?: progress,
                onChange  = { seeking = it },
                onCommit  = onSeek,
                enabled   = state.player.durationMs > 0,
                active    = lerp(accent, Color.White, 0.28f),
                inactive  = Color.White.copy(alpha = 0.18f),
                trackHeight  = 5.dp,
                // 静止 11 / 拖动中 15。
                thumbHeight  = if (seeking != null) 15.dp else 11.dp,
                onEnd     = { seeking = null },
            )
        }
        // 当前/总时长分居左右两端。
        // 拖动中显示跟拇指位置对应的预览时间，否则显示播放位置。
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Progress is a fraction of the duration. With durationMs 200000, a drag at 0.5 shows
            // 100000 ms ("1:40").
            val shownMs = when {
                // The fallback only satisfies the compiler, since a delegated var can't be
                // smart-cast; seeking is already known to be non-null here.
                seeking != null -> (state.player.durationMs * (seeking ?: 0f)).toLong()
                state.player.isPlaying && state.player.durationMs > 0 ->
                    (state.player.durationMs * progress).toLong()
                else -> state.player.positionMs
            }
            // When paused, positionMs is used instead of the progress fraction.
            Text(
                playerTime(shownMs),
                color = PlayerMuted, style = MaterialTheme.typography.labelMedium,
            )
            Text(
                playerTime(state.player.durationMs),
                color = PlayerMuted, style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Clamps negative input to 0 and never wraps minutes into hours, so 125000 ms gives "2:05" and
 * 3725000 ms gives "62:05".
 */
fun playerTime(ms: Long) =
    "${ms.coerceAtLeast(0) / 60000}:${((ms.coerceAtLeast(0) / 1000 % 60)).toString().padStart(2, '0')}"
