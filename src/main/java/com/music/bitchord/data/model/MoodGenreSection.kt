package com.music.bitchord.data.model

/**
 * One titled section of the mood/genre grid, holding the tiles it lists.
 */
data class MoodGenreSection(
    val title: String,
    val items: List<MoodGenre>,
)
