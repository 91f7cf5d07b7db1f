package com.music.bitchord.data.model

/**
 * A [Song] paired with another version, optionally with a time map between the two.
 */
data class VersionPair(
    val song: Song,
    /** Maps positions between the two versions; null when there is none. */
    val timeMap: VersionTimeMap?,
)
