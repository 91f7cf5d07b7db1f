package com.music.bitchord.data.model

/** What a [BrowseItem] opens. */
enum class BrowseType { ARTIST, ALBUM, PLAYLIST }
