package com.music.bitchord.data.model

/** One titled shelf of the home feed, drawn as [layout]. */
data class HomeShelf(
    val title: String,
    val items: List<ShelfItem>,
    val layout: ShelfLayout,
)
