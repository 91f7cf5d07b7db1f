package com.alsalin.core.source

import kotlinx.serialization.Serializable

/**
 * A group of music fetched from one source, identified by its [source] and [id].
 */
@Serializable
data class MusicCollection(
    val source: String,
    val id: String,
    val kind: CollectionKind,
    val title: String,
    val owner: String? = null,
    val coverUrl: String? = null,
    val trackCount: Int = 0,
    val year: String? = null,
)
