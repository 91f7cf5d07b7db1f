package com.alsalin.android

import kotlinx.serialization.Serializable

/** The audiobooks and podcasts the user favorited. */
@Serializable
data class SpokenFavorites(val books: List<ArchiveAudiobooks.Book> = emptyList(), val podcasts: List<PodcastIndex.Show> = emptyList())
