package com.music.bitchord.data.model

import kotlinx.serialization.Serializable

/**
 * A Top Picks card. Only [kind] is required; every other field has a default
 * and may be left out of the serialized form.
 */
@Serializable
data class TopPick(
    val kind: TopPickKind,
    val title: String = "",
    val subtitle: String = "",
    val artistName: String? = null,
    val artistBrowseId: String? = null,
    val images: List<String> = emptyList(),
    val browseId: String? = null,
    val watch: WatchTarget? = null,
    /** Mood the card belongs to, or null if it has none. */
    val mood: TopPickMood? = null,
    /** IDs to exclude; empty by default. */
    val exclude: List<String> = emptyList(),
    /** Extra hint strings for the card; empty by default. */
    val hints: List<String> = emptyList(),
)
