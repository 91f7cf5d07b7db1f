/*
 * Supplies two ready-made composable lambdas that draw white 24 dp rounded skip icons, kept as
 * object fields so every caller shares the same lambda instances.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsYouTubePlayerPicture {
    /**
     * A null content description leaves the icon unlabelled for accessibility, so any spoken label
     * must come from the enclosing control.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SkipPrevious,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
    /**
     * Uses the same size and tint as previousIcon, so the two icons differ only in direction.
     */
    internal val nextIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SkipNext,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
}
