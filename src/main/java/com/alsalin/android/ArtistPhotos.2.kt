package com.alsalin.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

@Composable
fun ArtistAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val enabled = Appearance.showArtistPhotos
    // Starting from ArtistPhotos.peek lets an already known photo show on the first frame, before
    // photoUrl returns. It stays null when artist photos are turned off.
    val cached = if (enabled) ArtistPhotos.peek(name) else null
    // Keyed on name and enabled, so the lookup reruns when either changes. Turning photos off
    // clears the url.
    val url by produceState<String?>(initialValue = cached, name, enabled) {
        value =
            if (enabled) ArtistPhotos.photoUrl(context, name) else null
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.tertiary,
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        CoverImage(url, Modifier.fillMaxSize()) {
            // Shows the first letter of the trimmed name, uppercased. A blank name gives empty
            // text.
            Text(
                name.trim().take(1).uppercase(),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
