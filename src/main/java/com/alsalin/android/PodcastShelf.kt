/*
 * Builds the podcast part of a lazy list. The composable keeps the search and feed state, loads
 * both through produceState and returns a LazyListScope builder for the caller to apply. With no
 * show it emits a search field, then one status row or the result rows, chosen by the search
 * state. With a show it emits a header with a playback button, then the episode rows. Search
 * reloads when the submitted query or its retry counter changes, the feed when the show or its
 * counter changes, and taps pass the chosen show or episode list and index to the callbacks.
 */
package com.alsalin.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsalin.core.model.SongInfo

/** Podcast shelf: Podcast Index search while no show is open, otherwise the show header and its episodes. */
@Composable
internal fun rememberPodcastShelf(show: PodcastIndex.Show?, listState: LazyListState,
    player: PlayerUiState, onOpen: (PodcastIndex.Show) -> Unit,
    onPlay: (List<SongInfo>, Int, String) -> Unit, onTogglePlayback: () -> Unit,
    liked: Boolean, onToggleLike: (PodcastIndex.Show) -> Unit): LazyListScope.() -> Unit {
    // input follows the field as typed, while query changes only on submit, so typing alone never
    // starts a search; both survive configuration changes through rememberSaveable.
    var input by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    // Bumping searchAttempt re-keys the search producer, so resubmitting the same query or
    // pressing retry reloads it although query is unchanged.
    var searchAttempt by remember { mutableIntStateOf(0) }
    // Keyed on show, so opening another show starts its feed retry count from zero.
    var feedAttempt by remember(show) { mutableIntStateOf(0) }
    val keyboard = LocalSoftwareKeyboardController.current
    // The value is null while loading and a success or failure Result once done, so null alone
    // marks loading.
    val search by produceState<Result<List<PodcastIndex.Show>>?>(null, query, searchAttempt) {
        // Cleared first so a restart shows the loading row instead of results for the previous
        // query.
        value = null
        if (query.isEmpty()) return@produceState
        // The list returns to its top before the request, so new results are seen from their first
        // row.
        listState.scrollToItem(0)
        value = catalogResult { PodcastIndex.search(query) }
    }
    val feed by produceState<Result<List<SongInfo>>?>(null, show, feedAttempt) {
        value = null
        // With no show the feed stays null, which only the show branch would read.
        if (show != null) value = catalogResult { PodcastIndex.episodes(show) }
    }
    // Input is trimmed on submit, so whitespace-only input gives an empty query and the prompt
    // instead of a search.
    val submit: () -> Unit = {
        keyboard?.hide()
        query = input.trim()
        searchAttempt += 1
    }
    return {
        if (show == null) {
            item(key = "podcast-search") {
                // Input is capped at 200 characters; a longer paste is cut to its first 200.
                CatalogSearchField(input, { input = it.take(200) },
                    "Название подкаста или автор", "Поиск по Podcast Index", submit)
            }
            // getOrNull maps a failed Result to null, so a non-null search with null results means
            // the request failed.
            val results = search?.getOrNull()
            // Order matters: results is null for an empty query, while loading and after a
            // failure, so those cases are tested in that order before the list.
            when {
                query.isEmpty() -> item(content = ComposableSingletonsPodcastShelf.searchPrompt)
                search == null -> item(content = ComposableSingletonsPodcastShelf.searchLoading)
                results == null -> item {
                    CatalogStatus("Не удалось загрузить результаты поиска.") { searchAttempt += 1 }
                }
                results.isEmpty() -> item(content = ComposableSingletonsPodcastShelf.noPodcastsFound)
                else -> items(results, key = { it.feedUrl }) { result ->
                    PodcastSearchItem(result, keyboard, onOpen)
                }
            }
        } else {
            val episodes = feed?.getOrNull()
            // Compares each episode's key with that of the player's song; -1 when nothing plays,
            // no episode matches or the feed is not loaded, e.g. 2 when the third episode is
            // playing.
            val currentIndex = episodes?.indexOfFirst {
                key(it) == player.song?.let(::key)
            } ?: -1
            item(key = "podcast-header") {
                Column(Modifier.fillMaxWidth().collectionPanel().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CoverImage(show.artwork, Modifier.size(84.dp)) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(show.title, style = MaterialTheme.typography.titleLarge)
                            show.author?.let {
                                Text(it, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        SpokenFavoriteButton(liked, "подкаст") { onToggleLike(show) }
                    }
                    // The play button appears only once episodes are loaded and at least one
                    // exists.
                    if (episodes != null && episodes.isNotEmpty()) {
                        // While an episode of this feed is current the button only toggles
                        // playback; otherwise it starts the whole list from index 0 with the show
                        // title.
                        FilledTonalButton({
                            if (currentIndex >= 0) onTogglePlayback()
                            else onPlay(episodes, 0, show.title)
                        }) {
                            // Start text when nothing from this feed is current, pause text while
                            // playing, resume text when paused.
                            Text(
                                if (currentIndex < 0) "Слушать"
                                else if (player.isPlaying) "Пауза" else "Продолжить"
                            )
                        }
                    }
                }
            }
            when {
                // Same order as the search: null feed is loading, null episodes after it is a
                // failure whose retry bumps feedAttempt.
                feed == null -> item(content = ComposableSingletonsPodcastShelf.feedLoading)
                episodes == null -> item {
                    CatalogStatus("Не удалось загрузить выпуски.") { feedAttempt += 1 }
                }
                episodes.isEmpty() -> item(content = ComposableSingletonsPodcastShelf.noEpisodes)
                else -> {
                    item(content = ComposableSingletonsPodcastShelf.episodesHeader)
                    // Rows are keyed by key(episode), so a lazy list needs those keys to be unique
                    // across the feed.
                    itemsIndexed(episodes, key = { _, episode -> key(episode) }) { index, episode ->
                        Row(Modifier.fillMaxWidth().semantics {
                            // index is zero-based, so index 0 is announced as episode 1.
                            contentDescription =
                                "Выпуск ${index + 1}: ${episode.songName}, ${episode.duration}"
                        }.clickable {
                            // Tapping the current episode toggles playback; any other starts at
                            // its index with the full list, e.g. tapping the fifth row calls
                            // onPlay with index 4.
                            if (index == currentIndex) onTogglePlayback()
                            else onPlay(episodes, index, show.title)
                        }.padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            CoverImage(show.artwork, Modifier.size(46.dp), fallback = ComposableSingletonsPodcastShelf.podcastIcon)
                            Column(Modifier.weight(1f)) {
                                Text(episode.songName.orEmpty(), maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodyLarge)
                                Text(episode.duration,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            // Uses the same currentIndex as the tap handler, so the row marked as
                            // playing is the one whose tap toggles.
                            Text(if (index == currentIndex) {
                                "Выпуск ${index + 1}, сейчас играет"
                            } else "Выпуск ${index + 1}")
                        }
                    }
                }
            }
        }
    }
}

/** A show in the Podcast Index results; a tap hides the keyboard and opens the show. */
@Composable
internal fun PodcastSearchItem(
    show: PodcastIndex.Show,
    keyboard: SoftwareKeyboardController?,
    onOpen: (PodcastIndex.Show) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable {
            // keyboard may be null, in which case the tap only opens the show.
            keyboard?.hide()
            onOpen(show)
        }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CoverImage(show.artwork, Modifier.size(56.dp), fallback = ComposableSingletonsPodcastShelf.podcastIcon)
        Column(Modifier.weight(1f)) {
            Text(show.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            // author is optional; without it the row shows only the title.
            show.author?.let {
                Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
