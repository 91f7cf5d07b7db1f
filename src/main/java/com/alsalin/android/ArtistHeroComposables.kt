/*
 * Holds fixed composable slot content, two shuffle icons, a back arrow and one label, as vals of a
 * singleton object, so each lambda is created once and the same instance is passed on every
 * recomposition.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ArtistHeroComposables {
    /**
     * Unlike shuffleIcon, this tints with the theme's onSurface color; shuffleIcon keeps Icon's
     * default tint, taken from the local content color.
     */
    val shuffleTintedIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Shuffle, null, tint = MaterialTheme.colorScheme.onSurface)
    }
    val albumsAndCompilationsLabel: @Composable RowScope.() -> Unit = {
        Text("Альбомы и сборники")
    }
    val arrowBackIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.ArrowBack, null)
    }
    val shuffleIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Shuffle, null)
    }
}
