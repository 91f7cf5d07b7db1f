/*
 * Holds ready-made composable lambdas as top-level values, so each call site passes the same
 * lambda instance on every composition instead of building a new one. Each lambda's receiver type
 * decides where it can be used. RowScope lambdas fit slots whose content is laid out in a row,
 * such as button bodies. LazyItemScope lambdas fit items of a lazy list. Plain lambdas fit any
 * composable slot. None of them takes arguments, so what each one shows changes only through the
 * theme or the collections it reads.
 */
package com.alsalin.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PersonRemove
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver is required by the slot type, even though the Text does not use any
 * row-specific modifier.
 */
internal val playLabel: @Composable RowScope.() -> Unit = {
    Text("Воспроизвести")
}

internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Закрыть")
}

/**
 * Renders nothing, for a slot that must be filled with some composable when no content should
 * appear there.
 */
internal val emptyContent: @Composable () -> Unit = {
}

internal val queueLabel: @Composable RowScope.() -> Unit = {
    Text("В очередь")
}

internal val rememberForTrackText: @Composable () -> Unit = {
    Text("Запомнить для трека")
}

/**
 * Fixed at 20dp, where the other Close icon in this file, clearIcon, keeps Icon's default size.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}

internal val tuneIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Tune,
        contentDescription = null
    )
}

internal val favoriteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Favorite,
        contentDescription = null
    )
}

/**
 * Draws the same Tune icon as tuneIcon, with no content description, as a separate instance.
 */
internal val tuneIconAlt: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Tune,
        contentDescription = null
    )
}

/**
 * Unlike the other Tune icons here, it sets a content description, so accessibility services can
 * announce it.
 */
internal val searchSourcesIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Tune,
        contentDescription = "Источники поиска"
    )
}

internal val favoriteArtistsNotice: @Composable LazyItemScope.() -> Unit = {
    NoticeCard("Здесь будут ваши любимые исполнители.")
}

/**
 * The extra top padding separates the heading from the list item above it inside the lazy list.
 */
internal val topSongsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Топ песен",
        modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineSmall
    )
}

internal val likedAlbumsNotice: @Composable LazyItemScope.() -> Unit = {
    NoticeCard("Здесь будут альбомы, которым вы поставили лайк.")
}

internal val saveTracksNotice: @Composable LazyItemScope.() -> Unit = {
    NoticeCard("Сохраняйте любимые треки — они появятся здесь.")
}

/**
 * Adds 24dp of vertical space as its own lazy-list item.
 */
internal val verticalSpacer24: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
}

/**
 * The tint is fixed to white rather than taken from the theme, so it stays white even when the
 * theme colors change.
 */
internal val backIconWhite: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.ArrowBack,
        contentDescription = null,
        tint = Color.White
    )
}

internal val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Close,
        contentDescription = "Очистить"
    )
}

internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Готово")
}

internal val sourcesLabel: @Composable () -> Unit = {
    Text("Источники")
}

/**
 * The count is read from the collection's size each time this lambda composes. For example, a
 * collection of 5 gives "Авто · 5".
 */
internal val autoSourcesLabel: @Composable RowScope.() -> Unit = {
    Text("Авто · ${RECOMMENDED_SOURCES.size}")
}

internal val allSourcesLabel: @Composable RowScope.() -> Unit = {
    Text("Все ${ALL_SOURCES.size}")
}

/**
 * softWrap = false together with maxLines = 1 keeps the word on a single line when the row is
 * narrow.
 */
internal val onlyLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "только",
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Fills all the space its parent gives it with a solid background, then centers a note icon over
 * it.
 */
internal val musicNotePlaceholder: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1B1D22)),
        contentAlignment = Alignment.Center
    ) {
        // The icon is 56dp and drawn in white at 48% alpha, so it shows more faintly than a fully
        // opaque icon.
        Icon(
            imageVector = Icons.Rounded.MusicNote,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = Color.White.copy(alpha = 0.48f)
        )
    }
}

internal val lessOftenIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.ThumbDown,
        contentDescription = "Реже"
    )
}

internal val minusLabel: @Composable RowScope.() -> Unit = {
    Text("−")
}

internal val plusLabel: @Composable RowScope.() -> Unit = {
    Text("+")
}

internal val addToPlaylistsLabel: @Composable RowScope.() -> Unit = {
    Text("Добавить в плейлисты")
}

/**
 * Loads a drawable resource through painterResource instead of a Material vector, and sizes it to
 * 27dp.
 */
internal val mediaPainterIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_xxw_media),
        contentDescription = null,
        modifier = Modifier.size(27.dp)
    )
}

internal val queueIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.QueueMusic,
        contentDescription = "Очередь",
        modifier = Modifier.size(22.dp)
    )
}

internal val clearLabel: @Composable RowScope.() -> Unit = {
    Text("Очистить")
}

/**
 * Pairs with subscribeLabel below. Both use the same single-line settings, so switching between
 * the two labels does not make the text wrap.
 */
internal val subscribedLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Подписан",
        softWrap = false,
        maxLines = 1
    )
}

internal val subscribeLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Подписаться",
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Another empty slot lambda that behaves the same way as emptyContent.
 */
internal val emptyContent2: @Composable () -> Unit = {
}

/**
 * Uses labelMedium, a smaller text style than the default, unlike the subscribe labels above that
 * keep the default style.
 */
internal val inSubscriptionsLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "В подписках",
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}

internal val subscribeSmallLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Подписаться",
        softWrap = false,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * The tint comes from the current theme's onSurfaceVariant color, so it follows any change of
 * color scheme.
 */
internal val unsubscribeIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.PersonRemove,
        contentDescription = "Отписаться",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

internal val toAuthorsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.ArrowBack,
        contentDescription = "К авторам"
    )
}

internal val refreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Rounded.Refresh,
        contentDescription = "Обновить"
    )
}

/**
 * Like the other RowScope labels, it holds only text, so the enclosing slot decides its layout and
 * styling.
 */
internal val searchLabel: @Composable RowScope.() -> Unit = {
    Text("Искать")
}
