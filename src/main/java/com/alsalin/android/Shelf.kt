/*
 * Declares a fixed set of eight library shelves, each pairing a user-facing title with a rounded
 * Material icon as a Compose ImageVector.
 */
package com.alsalin.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Face
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.QueueMusic
import androidx.compose.material.icons.rounded.ThumbDown
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order returned by entries and values(), so
 * reordering these lines reorders anything built from them.
 */
enum class Shelf(val title: String, val icon: ImageVector) {
    PLAYLISTS("Плейлисты", Icons.Rounded.QueueMusic),
    ALBUMS("Альбомы", Icons.Rounded.Album),
    CLIPS("Клипы", Icons.Rounded.LiveTv),
    BOOKS("Книги", Icons.Rounded.MenuBook),
    PODCASTS("Подкасты", Icons.Rounded.Mic),
    KIDS("Детям", Icons.Rounded.Face),
    DOWNLOADS("Скачанное", Icons.Rounded.Download),
    DISLIKES("Ваши дизлайки", Icons.Rounded.ThumbDown),
}
