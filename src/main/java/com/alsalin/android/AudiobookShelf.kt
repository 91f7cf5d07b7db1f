/*
 * Builds the Internet Archive audiobook section of a lazy list: a search field with paged results
 * when no book is selected, or a book panel with its chapters when one is. rememberAudiobookShelf
 * keeps the typed text, submitted query, page and retry counters in Compose state and loads pages
 * and editions through produceState. It returns a LazyListScope lambda that the caller runs inside
 * its list. Loads go through catalogResult, so a failed request becomes a status panel with a
 * retry button. The player state picks the current chapter and the play button's label, and rows
 * report taps through onOpen, onPlay and onTogglePlayback.
 */
package com.alsalin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsalin.core.model.SongInfo
import java.util.concurrent.CancellationException

/**
 * Archive.org search with paging, or the overview and chapters of the selected book
 * when [bookId] is set.
 */
@Composable
fun rememberAudiobookShelf(
    bookId: String?,
    listState: LazyListState,
    player: PlayerUiState,
    onOpen: (String) -> Unit,
    onPlay: (List<SongInfo>, Int, String) -> Unit,
    onTogglePlayback: () -> Unit,
    liked: Boolean,
    onToggleLike: (ArchiveAudiobooks.Book) -> Unit,
    browseCatalog: Boolean,
): LazyListScope.() -> Unit {
    // input is the text being edited and query is the submitted text that keys the search, so
    // typing alone never starts a request; both survive recreation through rememberSaveable.
    var input by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // Pages are 1-based; the back button cannot go below 1.
    var page by rememberSaveable { mutableIntStateOf(1) }
    // searchAttempt only serves as a produceState key: bumping it reruns the search with an
    // unchanged query and page, which is how retry and resubmitting the same text reload.
    var searchAttempt by remember { mutableIntStateOf(0) }
    // Keyed on bookId, so the chapter retry counter restarts at 0 for each newly opened book.
    var chapterAttempt by remember(bookId) { mutableIntStateOf(0) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Changing any key cancels the running load and starts a new one with the current query, page
    // and browseCatalog.
    val search by produceState<Result<ArchiveAudiobooks.Page>?>(
        null,
        query,
        page,
        searchAttempt,
        browseCatalog,
    ) {
        // Clearing first shows the spinner during the new load, and leaves the value null when
        // browsing is off.
        value = null
        if (!browseCatalog) return@produceState
        // Scrolls to the top before loading, so each new page or query starts at its first row.
        listState.scrollToItem(0)
        value = catalogResult { ArchiveAudiobooks.search(query, page) }
    }
    // The edition reloads when bookId or chapterAttempt changes; with no book it stays null.
    val edition by produceState<Result<ArchiveAudiobooks.Edition>?>(
        null,
        bookId,
        chapterAttempt,
    ) {
        value = null
        if (bookId != null) value = catalogResult { ArchiveAudiobooks.open(bookId) }
    }
    // Submitting starts the new query from its first page.
    val submit: () -> Unit = {
        keyboard?.hide()
        query = input.trim()
        page = 1
        searchAttempt++
    }
    // The label lets the search branch return early so the book detail code below is skipped.
    return catalog@{
        if (bookId == null) {
            item(key = "archive-search") {
                // Each edit is cut to its first 200 characters before it is stored.
                CatalogSearchField(
                    input,
                    { input = it.take(200) },
                    "Название книги или автор",
                    "Поиск по Internet Archive",
                    submit,
                )
            }
            // result is null both while loading and after a failure; the when tells them apart by
            // checking search itself first.
            val result = search?.getOrNull()
            when {
                search == null -> item { CatalogLoading() }
                result == null -> item {
                    CatalogStatus(
                        "Не удалось загрузить каталог Internet Archive.",
                        onRetry = { searchAttempt++ },
                    )
                }
                // An empty page shows the shared empty item and no header.
                result.books.isEmpty() -> item(content = AudiobookShelfComposables.catalogEmptyItem)
                else -> {
                    item {
                        // The header follows the submitted query, not the text currently in the
                        // field.
                        Text(
                            if (query.isEmpty()) "Популярное в Internet Archive" else "Результаты поиска",
                            modifier = Modifier.padding(vertical = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Rows are keyed by book id, so ids within one page must be unique for the
                    // lazy list.
                    items(result.books, key = { it.id }) { book ->
                        ArchiveBookRow(book, keyboard, onOpen)
                    }
                }
            }
            // Pages hold 24 books each.
            val hasNext = result?.let {
                // The product is computed as Long so large page numbers cannot overflow Int.
                // Example: page 2 with total 50 gives 48 < 50, so a next page exists; with total
                // 48 it does not. While loading or after a failure result is null and hasNext is
                // false.
                page.toLong() * 24 < it.total
            } == true
            // The pager row still appears on a later page that failed or is loading, so the user
            // can step back.
            if (page > 1 || hasNext) {
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Back is enabled only after the current page has finished loading,
                        // successfully or not.
                        TextButton(
                            onClick = { page-- },
                            enabled = page > 1 && search != null,
                        ) { AudiobookShelfComposables.backButtonLabel(this) }
                        Text("Страница $page")
                        // Next follows hasNext, so it is off during loading and after a failure.
                        TextButton(
                            onClick = { page++ },
                            enabled = hasNext,
                        ) { AudiobookShelfComposables.nextButtonLabel(this) }
                    }
                }
            }
            return@catalog
        }
        // produceState keeps its previous value until the new load clears it, so an edition whose
        // book id differs from bookId is set aside here rather than shown as the opened book.
        val result = edition?.getOrNull()?.takeIf { it.book.id == bookId }
        when {
            edition == null -> item { CatalogLoading() }
            result != null -> {
                val chapters = result.chapters
                val currentKey = player.song?.key()
                // currentIndex is the position of the player's song among this book's chapters by
                // key, or -1 when nothing plays or the song belongs elsewhere.
                val currentIndex = chapters.indexOfFirst { it.key() == currentKey }
                item(key = "archive-book:$bookId") {
                    val uriHandler = LocalUriHandler.current
                    Column(
                        Modifier.fillMaxWidth().collectionPanel().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            CoverImage(result.book.coverUrl, Modifier.size(84.dp)) {
                                Icon(Icons.Rounded.PlayArrow, contentDescription = null)
                            }
                            Column(Modifier.weight(1f)) {
                                Text(
                                    result.book.title,
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                result.book.author?.let {
                                    Text(it, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                            SpokenFavoriteButton(liked, "книгу") { onToggleLike(result.book) }
                        }
                        if (chapters.isNotEmpty()) {
                            // When one of this book's chapters is current the button toggles
                            // playback; otherwise it starts the book at chapter 0 with the book
                            // title.
                            FilledTonalButton(
                                onClick = {
                                    if (currentIndex >= 0) onTogglePlayback()
                                    else onPlay(chapters, 0, result.book.title)
                                },
                            ) {
                                // -1 gives "Слушать"; a current chapter gives "Пауза" while
                                // playing and "Продолжить" while paused.
                                Text(
                                    when {
                                        currentIndex < 0 -> "Слушать"
                                        player.isPlaying -> "Пауза"
                                        else -> "Продолжить"
                                    },
                                )
                            }
                        }
                        // Opens the book's Archive.org details page through the platform URI
                        // handler.
                        TextButton(
                            onClick = {
                                uriHandler.openUri("https://archive.org/details/$bookId")
                            },
                        ) { AudiobookShelfComposables.openInArchiveLabel(this) }
                    }
                }
                // A book with no chapters shows the no-audio item instead of a header and list.
                if (chapters.isEmpty()) {
                    item(content = AudiobookShelfComposables.noAudioFilesItem)
                } else {
                    item(content = AudiobookShelfComposables.chaptersHeaderItem)
                    // Chapters are keyed by SongInfo.key(), the same key used to find
                    // currentIndex, so keys must be unique within a book.
                    itemsIndexed(
                        chapters,
                        key = { _, track -> track.key() },
                    ) { index, track ->
                        ChapterRow(
                            chapter = track,
                            index = index,
                            currentIndex = currentIndex,
                            onTogglePlayback = onTogglePlayback,
                            onPlay = onPlay,
                            edition = result,
                        )
                    }
                }
            }
            else -> item {
                // Reached when loading failed or the held edition belongs to another book; retry
                // bumps chapterAttempt to reload the same bookId.
                CatalogStatus(
                    "Не удалось загрузить главы.",
                    onRetry = { chapterAttempt++ },
                )
            }
        }
    }
}

/** Runs [load], turning any failure except cancellation into a failed [Result]. */
suspend fun <T> catalogResult(load: suspend () -> T): Result<T> = try {
    Result.success(load())
} catch (e: CancellationException) {
    // Rethrown so that a load cancelled by a key change ends its coroutine instead of being stored
    // as a failure.
    throw e
} catch (e: Exception) {
    // Any other Exception becomes a failed Result; a Throwable that is not an Exception still
    // propagates.
    Result.failure(e)
}

/** Centered progress indicator while an Archive.org request is running. */
@Composable
fun CatalogLoading() {
    Box(
        Modifier.fillMaxWidth().padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/** Panel with a status message and an optional retry button. */
@Composable
fun CatalogStatus(
    message: String,
    onRetry: (() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().collectionPanel().padding(16.dp),
    ) {
        Text(message)
        // Without onRetry the panel shows only the message.
        if (onRetry != null) {
            TextButton(onClick = onRetry) { AudiobookShelfComposables.repeatButtonLabel(this) }
        }
    }
}

/** Single-line search field that submits from the keyboard or the trailing search button. */
@Composable
fun CatalogSearchField(
    input: String,
    onInput: (String) -> Unit,
    placeholder: String,
    description: String,
    submit: () -> Unit,
) {
    // onValueChange just forwards to onInput, so the caller owns the text and any length limit.
    OutlinedTextField(
        value = input,
        onValueChange = onInput,
        modifier = Modifier.fillMaxWidth().collectionPanel(),
        placeholder = { Text(placeholder) },
        trailingIcon = {
            IconButton(onClick = submit) {
                Icon(Icons.Rounded.Search, contentDescription = description)
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { submit() }),
        singleLine = true,
        shape = panelShape(MaterialTheme.shapes.large),
    )
}

/** A book in the Archive.org results; a tap hides the keyboard and opens the book. */
@Composable
internal fun ArchiveBookRow(
    book: ArchiveAudiobooks.Book,
    keyboard: SoftwareKeyboardController?,
    onOpen: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable {
            // The keyboard is hidden before opening, so it does not stay up over the opened book.
            keyboard?.hide()
            onOpen(book.id)
        }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Results use the book icon as the cover fallback.
        CoverImage(book.coverUrl, Modifier.size(56.dp), fallback = AudiobookShelfComposables.menuBookIcon)
        Column(Modifier.weight(1f)) {
            Text(book.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            book.author?.let {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * One chapter of [edition]. Tapping the current chapter pauses or resumes it; any other chapter
 * starts the book from there.
 */
@Composable
private fun ChapterRow(
    chapter: SongInfo,
    index: Int,
    currentIndex: Int,
    onTogglePlayback: () -> Unit,
    onPlay: (List<SongInfo>, Int, String) -> Unit,
    edition: ArchiveAudiobooks.Edition,
) {
    // Only the row whose index equals currentIndex is current; with -1 no row matches.
    val current = index == currentIndex
    Row(
        Modifier.fillMaxWidth().clickable {
            // Other chapters pass the whole chapter list with this index, so playback starts at
            // this chapter of the book.
            if (current) onTogglePlayback() else onPlay(edition.chapters, index, edition.book.title)
        }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Numbers are shown 1-based: index 0 displays "1".
        Text(
            "${index + 1}",
            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleSmall,
        )
        // A chapter without a name falls back to "Глава" with the same 1-based number.
        Text(
            chapter.songName ?: "Глава ${index + 1}",
            Modifier.weight(1f),
            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The duration is shown only when durationSeconds is positive.
        if (chapter.durationSeconds > 0) {
            Text(chapter.duration, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
