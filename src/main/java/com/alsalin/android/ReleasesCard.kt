/*
 * Draws a tappable playlist card with the first track's cover, a title, a status line, an optional
 * save button and a play button. Opening and playing are enabled only once the playlist holds at
 * least one track. The `loading` flag and that readiness together choose the status text and
 * whether a spinner shows. Values from `rememberWaveLights(cover)` feed `waveLightSpot` on the row
 * and on both buttons.
 */
package com.alsalin.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ReleasesCard(
    playlist: MusicPlaylist?,
    loading: Boolean,
    onPlay: () -> Unit,
    onOpen: () -> Unit,
    title: String = "Новые релизы",
    subtitle: String = "Обновляется автоматически",
    modifier: Modifier = Modifier,
    onSave: (() -> Unit)? = null
) {
    // A null playlist is handled like an empty one, so both give `ready == false` and disable the
    // card and the play button.
    val tracks = playlist?.tracks ?: emptyList()
    val ready = tracks.isNotEmpty()
    // Only the first track supplies the cover, so it is null when there are no tracks or the first
    // track has no cover.
    val cover = tracks.firstOrNull()?.coverUrl
    val waveLights = rememberWaveLights(cover)
    // With `enabled = ready`, `onOpen` cannot fire while the list is still empty, even during
    // loading.
    Surface(
        onClick = onOpen,
        enabled = ready,
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, Color.White.copy(alpha = .16f), RoundedCornerShape(28.dp)),
        shape = RoundedCornerShape(28.dp),
        color = Color.Transparent
    ) {
        Row(
            Modifier
                .waveLightSpot(waveLights.left, .17f)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            ) {
                // The icon uses `Modifier.align`, so the trailing lambda must run with a
                // `BoxScope` receiver supplied by `CoverImage`.
                CoverImage(cover, Modifier.size(84.dp)) {
                    Icon(
                        Icons.Rounded.MusicNote,
                        null,
                        Modifier.align(Alignment.Center),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // `weight(1f)` gives the text column all width left after the fixed-size cover and
            // buttons, which pushes the buttons to the end of the row.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 14.dp), 
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner shows only for a first load. A reload that already has tracks
                    // shows the summary with no spinner.
                    if (loading && !ready) {
                        CircularProgressIndicator(Modifier.size(14.dp).padding(0.dp), strokeWidth = 2.dp)
                    }
                    // Ready wins over loading. For example, `loading = true` with 3 tracks still
                    // shows the subtitle plus the summary, and `loading = false` with 0 tracks
                    // shows the last text. The summary is remembered by the `tracks` key, so it is
                    // rebuilt only when that list changes.
                    val summary = if (ready) "$subtitle · ${remember(tracks) { playlistTrackSummary(tracks) }}" else if (loading) "  Загружаем…" else "Скоро появится"
                    Text(
                        summary,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Unlike play, save is not gated on `ready`, so it stays clickable for an empty
            // playlist whenever a callback is passed.
            if (onSave != null) {
                IconButton(
                    onClick = onSave,
                    modifier = Modifier
                        .size(44.dp)
                        .waveLightSpot(waveLights.left, .28f)
                        .glassControl(CircleShape, vinyl),
                ) {
                    // The description includes the current title, so a custom title changes what
                    // accessibility services announce.
                    Icon(Icons.Rounded.Add, contentDescription = "Добавить «$title» в плейлисты")
                }
            }
            Surface(
                onClick = onPlay,
                enabled = ready,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(52.dp)
                    .waveLightSpot(waveLights.right, .55f)
                    .glassControl(CircleShape, vinyl)
                    .semantics { contentDescription = "Слушать" },
                shape = CircleShape,
                color = Color.Transparent
            ) {
                // The icon has no description of its own because the enclosing Surface sets the
                // accessible label through `semantics`.
                Icon(Icons.Rounded.PlayArrow, null, Modifier.size(34.dp))
            }
        }
    }
}
