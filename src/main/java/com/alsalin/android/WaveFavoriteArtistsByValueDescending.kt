package com.alsalin.android

import java.util.Comparator

/**
 * Orders map entries by value, largest first, and null values sort after all others.
 */
class WaveFavoriteArtistsByValueDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, *>).value as Comparable<*>?, (a as Map.Entry<*, *>).value as Comparable<*>?)
}
