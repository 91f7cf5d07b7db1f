/*
 * Draws a Compose row with the song's source logo followed by its singers. The source string is
 * normalized first and then matched to a drawable. An unmatched source leaves out the image, so
 * only the text shows.
 */
package com.alsalin.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsalin.core.model.SongInfo

/** Artist line with the track's source logo (Deezer, YouTube, etc.)
 *  shown before the names. */
@Composable
fun TrackArtistLine(
    song: SongInfo,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    maxLines: Int = 1,
    /** Shown when the provider returned no singers. */
    fallback: String = "",
) {
    // The suffix is removed before lowercasing because removeSuffix is case-sensitive; for
    // example, DeezerMusicClient becomes deezer.
    val s = song.source.removeSuffix("MusicClient").lowercase()
    // Both youtube and youtubemusic map to the same drawable, and any other source yields null.
    val logo = when (s) {
        "deezer" -> R.drawable.source_deezer
        "youtube" -> R.drawable.source_youtube_music
        "soundcloud" -> R.drawable.source_soundcloud
        "qobuz" -> R.drawable.source_qobuz
        "youtubemusic" -> R.drawable.source_youtube_music
        else -> null
    }
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
        if (logo != null) {
            // The raw source is passed to sourceName for the accessibility label, and the icon is
            // clipped to a 14dp circle.
            Image(painterResource(logo), sourceName(song.source), Modifier.size(14.dp).clip(CircleShape))
        }
        // Null singers switch to fallback, and long names are ellipsized at maxLines.
        Text(
            song.singers ?: fallback,
            color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = maxLines,
            overflow = TextOverflow.Ellipsis, style = style,
        )
    }
}
