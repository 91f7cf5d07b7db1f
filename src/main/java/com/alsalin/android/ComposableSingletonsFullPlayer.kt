/*
 * Holds fixed pieces of the full-player UI as composable lambdas stored in vals of one object, so
 * each icon, label and button body is created once when the object initializes and callers can
 * pass the same lambda instance on every recomposition. Most entries are parameterless icon or
 * text slots with Russian content descriptions or labels. Two carry receivers, RowScope for a
 * button's row content and LazyItemScope for an item inside a lazy list, so they fit only slots of
 * that shape. trackActionsButton is the one entry taking arguments: the caller supplies the
 * modifier that places it and the callback run on click, and it uses trackActionsIcon as its
 * content. emptyContent draws nothing, and the dislike icon and the unsynced-lyrics label both
 * take their colour from PlayerMuted.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.PlaylistAdd
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object ComposableSingletonsFullPlayer {
    // Collapse-player icon
    internal val collapseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.KeyboardArrowDown,
            contentDescription = "Свернуть плеер",
            modifier = Modifier.size(32.dp),
        )
    }

    // Queue icon
    internal val queueIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.QueueMusic, contentDescription = "Очередь")
    }

    // Track actions icon, content of the overflow button below
    internal val trackActionsIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreHoriz, contentDescription = "Действия с треком")
    }

    // Overflow IconButton anchored at the given modifier
    internal val trackActionsButton: @Composable (Modifier, () -> Unit) -> Unit = { modifier, open ->
        IconButton(
            onClick = open,
            modifier = modifier,
            content = trackActionsIcon,
        )
    }

    // Empty content
    internal val emptyContent: @Composable () -> Unit = { }

    // ThumbDown icon
    internal val dislikeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.ThumbDown,
            contentDescription = "Реже",
            modifier = Modifier.size(22.dp),
            tint = PlayerMuted,
        )
    }

    // PlayCircle icon
    internal val clipsIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.PlayCircle, contentDescription = "Клипы")
    }

    // FormatQuote icon
    internal val lyricsIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.FormatQuote, contentDescription = "Текст песни")
    }

    // PlaylistAdd icon
    internal val addToPlaylistIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.PlaylistAdd, contentDescription = "В плейлист")
    }

    // Tune icon
    internal val lyricsStyleIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Tune, contentDescription = "Вид текста")
    }

    // TextButton content
    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text("Готово")
    }

    // Title text
    internal val lyricsCarouselTitle: @Composable () -> Unit = {
        Text("Карусель текста")
    }

    // Lazy list item content
    internal val unsyncedLyricsLabel: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Без синхронизации",
            color = PlayerMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
