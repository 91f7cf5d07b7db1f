/*
 * Keeps constant audiobook catalog UI pieces as composable lambdas in a singleton, so each is
 * built once and reused across recompositions. The LazyItemScope ones match the item-content shape
 * of a lazy list and cover loading, empty, no-audio and chapter-header rows. The RowScope ones fit
 * the content slot of Row-based buttons such as back, next, retry and the archive link.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AudiobookShelfComposables {
    val catalogLoadingItem: @Composable LazyItemScope.() -> Unit = { CatalogLoading() }
    val catalogEmptyItem: @Composable LazyItemScope.() -> Unit = { CatalogStatus("Книги не найдены. Попробуйте другое название или имя автора.") }
    val backButtonLabel: @Composable RowScope.() -> Unit = { Text("Назад") }
    val nextButtonLabel: @Composable RowScope.() -> Unit = { Text("Дальше") }
    val catalogLoadingItemSecond: @Composable LazyItemScope.() -> Unit = { CatalogLoading() }
    val menuBookIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MenuBook, null) }
    val openInArchiveLabel: @Composable RowScope.() -> Unit = { Text("Открыть в Internet Archive") }
    val noAudioFilesItem: @Composable LazyItemScope.() -> Unit = { CatalogStatus("У этой книги нет доступных аудиофайлов.") }
    /**
     * The 12 dp top padding adds space above the header text only.
     */
    val chaptersHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Text("Главы", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium)
    }
    val repeatButtonLabel: @Composable RowScope.() -> Unit = { Text("Повторить") }
}
