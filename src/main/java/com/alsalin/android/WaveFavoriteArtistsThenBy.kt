package com.alsalin.android

import java.util.Comparator

/**
 * Falls back to ascending map-entry key order, with nulls first, only when the wrapped comparator
 * returns zero.
 */
class WaveFavoriteArtistsThenBy<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = comparator.compare(a, b).takeIf { it != 0 } ?: compareValues((a as Map.Entry<*, *>).key as Comparable<*>?, (b as Map.Entry<*, *>).key as Comparable<*>?)
}
