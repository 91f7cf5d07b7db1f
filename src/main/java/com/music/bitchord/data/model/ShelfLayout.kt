package com.music.bitchord.data.model

/** How a [HomeShelf] is drawn; chosen by [shelfLayoutFor]. */
enum class ShelfLayout { CARDS, LIST, VIDEO }
