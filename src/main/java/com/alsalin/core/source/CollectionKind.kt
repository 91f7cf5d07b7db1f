/*
 * Enum with two kinds of collection, ALBUM and PLAYLIST.
 */
package com.alsalin.core.source

enum class CollectionKind { ALBUM, PLAYLIST }
