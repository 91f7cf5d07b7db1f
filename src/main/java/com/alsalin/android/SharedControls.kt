package com.alsalin.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp

/**
 * A round button of [size]. With [glass] it is a clear glass disc ([liquid] makes it stretch
 * under the finger), otherwise a dark disc. [description] is what screen readers announce.
 */
@Composable
fun GlassCircle(
    size: Dp,
    onClick: () -> Unit,
    glass: Boolean,
    description: String,
    liquid: Boolean = false,
    content: @Composable () -> Unit,
) {
    Box(
        Modifier
            .size(size)
            .then(
                if (glass) Modifier.glassSurface(
                    CircleShape, vinyl, true, 0.54f,
                    live = if (liquid) GlassLive.Full else GlassLive.Press,
                    material = GlassMaterial.Clear,
                ) else Modifier.background(vinyl.copy(alpha = 0.72f), CircleShape),
            )
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** The back arrow at the start of a section header. */
@Composable
fun SectionBackButton(onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(Icons.Rounded.ArrowBack, contentDescription = "Назад")
    }
}

/** A section header's title. */
@Composable
fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1)
}

/** Heart that adds a book or a podcast ([what], in the accusative: "книгу") to the favourites. */
@Composable
fun SpokenFavoriteButton(liked: Boolean, what: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            contentDescription = if (liked) "Убрать $what из избранного" else "Добавить $what в избранное",
            tint = if (liked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
