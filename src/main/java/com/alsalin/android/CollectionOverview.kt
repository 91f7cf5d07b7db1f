/*
 * Builds Compose pieces for a music collection screen: a panel modifier, a liked-tracks preview,
 * an artist strip and a layered gradient heart. The preview pages up to twelve songs into a
 * horizontal row, three per page. The artist strip either opens or removes names. CollectionHeart
 * draws the heart for both the preview header and LikesPlaylistArtwork, at different sizes, and
 * reads its accent from Appearance.accentColor on each composition. Callers own every action and
 * receive taps through lambdas; the only remembered values are the summary text and the wave
 * motion.
 */
package com.alsalin.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alsalin.core.model.SongInfo

@Composable
fun Modifier.collectionPanel(): Modifier {
    val shape = panelShape(MaterialTheme.shapes.large)
    val base = MaterialTheme.colorScheme.surfaceContainerHigh
    return clip(shape)
        .background(panelColor(base))
        .glassPanel(shape, base)
}

@Composable
fun CollectionLikesPreview(
    songs: List<SongInfo>,
    onOpen: () -> Unit,
    onPlay: (SongInfo) -> Unit,
    onActions: (SongInfo) -> Unit,
    isDownloaded: (SongInfo) -> Boolean,
    currentKey: String?,
) {
    // Caps the preview at twelve songs, and a shorter list is used whole. An empty list leads to
    // the placeholder text below rather than the row.
    val preview = songs.take(12)
    val columns = 3
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 16.dp),
    ) {
        // The whole header row, heart and titles included, is one button target that calls onOpen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onOpen)
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            CollectionHeart(
                heartSize = 60.dp,
                modifier = Modifier.size(68.dp),
            )
            Column(Modifier.weight(1f)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Мне нравится", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                    Icon(Icons.Rounded.ChevronRight, contentDescription = null)
                }
                // The summary is recomputed only when the songs list changes, not on every
                // recomposition.
                Text(
                    remember(songs) { playlistTrackSummary(songs) },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        if (preview.isEmpty()) {
            Text(
                "Сохраняйте любимые треки — они появятся здесь.",
                modifier = Modifier.padding(vertical = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each page of the row shows up to three tracks stacked vertically.
                val pages = (preview.size + columns - 1) / columns
                // The page count rounds up, so 7 songs give (7 + 2) / 3 = 3 pages. page * columns
                // is therefore always a valid index. Each page is keyed by its first song's key().
                // LazyRow needs unique keys, so two pages that open with songs of the same key
                // would break it. When there is more than one page, each takes 92% of the row's
                // width, leaving space for part of the next page to show.
                items(pages, key = { page -> preview[page * columns].key() }) { page ->
                    Column(Modifier.fillParentMaxWidth(if (preview.size > columns) 0.92f else 1f)) {
                        val start = page * columns
                        // Clamps the last page. With 7 songs, page 2 has start 6 and end min(9, 7)
                        // = 7, so it shows a single track.
                        val end = minOf(start + columns, preview.size)
                        for (i in start until end) {
                            val song = preview[i]
                            // Tapping anywhere in the row except the menu button plays that song.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onPlay(song) }
                                    .padding(vertical = 11.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // With covers turned off, the row starts directly with the text
                                // column.
                                if (Appearance.showCovers) {
                                    Box(
                                        Modifier
                                            .size(50.dp)
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Requests the cover with maxSide 192 and supplies a
                                        // music-note icon as the fallback content inside the 50dp
                                        // rounded box.
                                        CoverImage(
                                            song.coverUrl,
                                            Modifier.fillMaxSize(),
                                            maxSide = 192,
                                            fallback = {
                                                Icon(
                                                    Icons.Rounded.MusicNote,
                                                    contentDescription = null,
                                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                            },
                                        )
                                    }
                                }
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .padding(horizontal = 10.dp),
                                ) {
                                    // A missing song name shows the placeholder title. The song
                                    // whose key() equals currentKey is drawn in the primary color.
                                    Text(
                                        song.songName ?: "Без названия",
                                        color = if (song.key() == currentKey) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.onSurface
                                        },
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    TrackArtistLine(song, MaterialTheme.typography.bodyMedium)
                                }
                                // The download badge appears only when the caller's predicate
                                // returns true. It is checked again each time the row composes.
                                if (isDownloaded(song)) {
                                    Icon(
                                        Icons.Rounded.Download,
                                        contentDescription = "Скачано",
                                        modifier = Modifier.size(17.dp),
                                        tint = Color(0xFF58CD81),
                                    )
                                }
                                // Passes the same song captured for this row, so the menu acts on
                                // the track shown.
                                TrackMenuButton(onClick = { onActions(song) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs in two modes. When onRemoveDislike is given, each circle shows a close icon and tapping it
 * calls onRemoveDislike; otherwise the circle shows initials and a tap calls onOpen. The header is
 * clickable and shows a chevron only when onOpenAll is non-null.
 */
@Composable
fun CollectionArtists(
    names: List<String>,
    onOpenAll: (() -> Unit)? = null,
    onOpen: (String) -> Unit,
    title: String = "Любимые исполнители",
    onRemoveDislike: ((String) -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .collectionPanel()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .let { base -> if (onOpenAll != null) base.clickable(role = Role.Button, onClick = onOpenAll) else base }
                .heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (onOpenAll != null) Icon(Icons.Rounded.ChevronRight, contentDescription = null)
        }
        if (names.isEmpty()) {
            Text(
                "Здесь появятся исполнители, на которых вы подпишетесь.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each name is its own key, so a list with duplicate names would break LazyRow's
                // unique-key rule.
                items(names, key = { it }) { name ->
                    Column(Modifier.width(72.dp), horizontalAlignment = Alignment.Start) {
                        Box(
                            Modifier
                                .size(72.dp)
                                .clip(CircleShape)
                                .clickable(role = Role.Button) {
                                    // Removal takes precedence: when onRemoveDislike is set,
                                    // onOpen is never called from the circle.
                                    if (onRemoveDislike != null) onRemoveDislike(name) else onOpen(name)
                                }
                                .background(MaterialTheme.colorScheme.surfaceContainer),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (onRemoveDislike != null) {
                                Icon(Icons.Rounded.Close, contentDescription = "Убрать исполнителя", modifier = Modifier.size(34.dp))
                            } else {
                                // Shows the first two characters in upper case, so "ab" shows
                                // "AB". A one-character name shows one letter and an empty name
                                // shows nothing.
                                Text(
                                    name.take(2).uppercase(),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                        Text(
                            name,
                            modifier = Modifier.width(72.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks two heart icons in one box. The bottom one is a dark copy shifted down by heartSize / 15
 * (4dp for a 60dp heart) to act as a shadow. The top one is filled with a diagonal accent
 * gradient. Both are rotated -16 degrees so they stay aligned.
 */
@Composable
private fun CollectionHeart(
    heartSize: Dp,
    modifier: Modifier = Modifier,
) {
    val accent = Appearance.accentColor
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The shadow tint moves 72% of the way from the accent toward black.
        Icon(
            Icons.Rounded.Favorite,
            contentDescription = null,
            tint = androidx.compose.ui.graphics.lerp(accent, Color.Black, 0.72f),
            modifier = Modifier
                .offset(y = heartSize / 15)
                .size(heartSize)
                .rotate(-16f),
        )
        // The white tint only supplies the heart's shape and alpha; the gradient drawn over it
        // replaces the color.
        Icon(
            Icons.Rounded.Favorite,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier
                .size(heartSize)
                .rotate(-16f)
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithCache {
                    // The gradient runs from the top-right corner to the bottom-left, going from a
                    // light tint to the accent and then to a darkened tone. It is rebuilt only
                    // when the drawing size or captured values change.
                    val gradient = Brush.linearGradient(
                        listOf(
                            androidx.compose.ui.graphics.lerp(accent, Color.White, 0.78f),
                            accent,
                            androidx.compose.ui.graphics.lerp(accent, Color.Black, 0.62f),
                        ),
                        start = Offset(size.width, 0f),
                        end = Offset(0f, size.height),
                    )
                    onDrawWithContent {
                        // The heart must be drawn first. SrcIn then keeps the gradient only where
                        // the heart's pixels exist, which clips it to the heart outline.
                        drawContent()
                        drawRect(gradient, blendMode = BlendMode.SrcIn)
                    }
                },
        )
    }
}

/**
 * Fills its parent with a rounded, gradient-bordered tile. Three layers are drawn back to front:
 * the wave backdrop, an accent halo whose brightness follows the wave energy, and a heart scaled
 * to the tile's width.
 */
@Composable
fun LikesPlaylistArtwork(playing: Boolean) {
    val accent = Appearance.accentColor
    val lights = WaveLights(
        left = androidx.compose.ui.graphics.lerp(accent, Color.White, 0.12f),
        right = androidx.compose.ui.graphics.lerp(accent, Color.Black, 0.35f),
    )
    // The waves are animated only while the track is playing, uiResumed() is true and
    // motionEnabled(false) allows it; if any of these is false, active is false.
    val active = playing && uiResumed() && motionEnabled(false)
    val motion = rememberWaveMotion(active = active)
    val shape = RoundedCornerShape(26.dp)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        accent.copy(alpha = 0.52f),
                        Color.White.copy(alpha = 0.08f),
                        accent.copy(alpha = 0.28f),
                    ),
                ),
                shape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        GlassWavesAtmosphere(
            lights = lights,
            motion = motion,
            modifier = Modifier.matchParentSize(),
        )
        Box(
            Modifier
                .matchParentSize()
                .drawWithCache {
                    // The halo fades from 0.46 alpha at its center to fully clear at its edge. Its
                    // radius is 49% of the shorter side, so it stays inside the tile.
                    val halo = Brush.radialGradient(
                        0f to accent.copy(alpha = 0.46f),
                        0.48f to accent.copy(alpha = 0.23f),
                        1f to accent.copy(alpha = 0f),
                        center = Offset(size.width * 0.48f, size.height * 0.49f),
                        radius = size.minDimension * 0.49f,
                    )
                    onDrawBehind {
                        // The draw alpha rises with the motion energy: 0.78 at energy 0 and 0.89
                        // at energy 0.5. Because energy is read in the draw phase, this layer is
                        // redrawn without recomposing.
                        drawRect(halo, alpha = 0.78f + motion.energy * 0.22f)
                    }
                },
        )
        // The heart is 58% of the tile's width, so a 200dp tile gives a 116dp heart. No modifier
        // is passed, so the box wraps the heart and is centered by the parent's alignment.
        CollectionHeart(
            heartSize = maxWidth * 0.58f,
        )
    }
}
