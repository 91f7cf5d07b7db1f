/*
 * Holds ready-made composable lambdas for the player screen headers: down-arrow collapse and back
 * icons, a queue icon and several track-actions buttons. Each button lambda takes a Modifier named
 * anchor and an open callback from its caller. It applies the anchor to the button and calls open
 * on click. Icon lambdas are reused as the content of the button lambdas, so each button must be
 * read together with its icon. Because they are vals on an object, each lambda is created once and
 * shared by every caller.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the player theme layouts.
internal object ComposableSingletonsPlayerThemes {
    internal val collapseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = "Свернуть плеер",
            modifier = Modifier.size(32.dp),
        )
    }

    internal val trackActionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "Действия с треком",
        )
    }

    /**
     * The anchor is passed through unchanged as the whole modifier, so this button's size and
     * position come only from the caller. A click invokes open with no arguments.
     */
    internal val trackActionsButton: @Composable (Modifier, () -> Unit) -> Unit = { anchor, open ->
        IconButton(
            onClick = open,
            modifier = anchor,
            content = trackActionsIcon,
        )
    }

    /**
     * This draws the same arrow at the same 32.dp as collapseIcon, but as a separate lambda
     * instance, so the two can be changed independently.
     */
    internal val spotifyCollapseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = "Свернуть плеер",
            modifier = Modifier.size(32.dp),
        )
    }

    internal val queueIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.QueueMusic,
            contentDescription = "Очередь",
        )
    }

    internal val spotifyTrackActionsIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // This icon has no description of its own. The Surface in spotifyTrackActionsButton sets
            // "Действия с треком" through semantics, so the control is still labelled.
            Icon(
                imageVector = Icons.Rounded.MoreHoriz,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    }

    /**
     * Modifier order matters here. Padding comes before size, so the 4.dp sits outside the 30.dp
     * circle. The anchor is applied after size, so anything measuring the anchor sees the 30.dp
     * circle without the padding. The glass styling and the semantics label are chained after the
     * anchor and apply to the same circle.
     */
    internal val spotifyTrackActionsButton: @Composable (Modifier, () -> Unit) -> Unit = { anchor, open ->
        Surface(
            onClick = open,
            modifier =
                Modifier
                    .padding(start = 4.dp)
                    .size(30.dp)
                    .then(anchor)
                    .glassControl(CircleShape, vinyl)
                    .semantics {
                        contentDescription = "Действия с треком"
                    },
            shape = CircleShape,
            color = com.alsalin.android.playerGlassFill(0.2f),
            content = spotifyTrackActionsIcon,
        )
    }

    internal val backToPlayerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.KeyboardArrowDown,
            contentDescription = "Вернуться к плееру",
            modifier = Modifier.size(32.dp),
        )
    }

    /**
     * Unlike trackActionsIcon, this icon is fixed at 26.dp and tinted with PlayerInk, so it does
     * not take its colour from the content colour of the enclosing IconButton.
     */
    internal val appleTrackActionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription =
                "Действия с треком",
            modifier =
                Modifier.size(26.dp),
            tint = PlayerInk,
        )
    }

    /**
     * Size comes before the anchor. Any size that the anchor sets is therefore held to the fixed
     * 48.dp constraints and cannot enlarge or shrink the touch target.
     */
    internal val appleTrackActionsButton: @Composable (Modifier, () -> Unit) -> Unit = { anchor, open ->
        IconButton(
            onClick = open,
            modifier =
                Modifier
                    .size(48.dp)
                    .then(anchor),
            content = appleTrackActionsIcon,
        )
    }

    internal val appleLyricsTrackActionsIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The description is null because the Surface in appleLyricsTrackActionsButton puts
            // the label on the whole round control through semantics.
            Icon(
                imageVector = Icons.Rounded.MoreHoriz,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }
    }

    /**
     * This is the same round control as spotifyTrackActionsButton, but larger: 34.dp with 10.dp start
     * padding instead of 30.dp and 4.dp. The anchor again follows the size.
     */
    internal val appleLyricsTrackActionsButton: @Composable (Modifier, () -> Unit) -> Unit = { anchor, open ->
        Surface(
            onClick = open,
            modifier =
                Modifier
                    .padding(start = 10.dp)
                    .size(34.dp)
                    .then(anchor)
                    .glassControl(CircleShape, vinyl)
                    .semantics {
                        contentDescription = "Действия с треком"
                    },
            shape = CircleShape,
            color = com.alsalin.android.playerGlassFill(0.2f),
            content = appleLyricsTrackActionsIcon,
        )
    }
}
