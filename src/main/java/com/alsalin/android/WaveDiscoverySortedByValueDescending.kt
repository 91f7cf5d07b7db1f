package com.alsalin.android

import java.util.Comparator

/**
 * Orders map entries by their Float value, highest first, with null values last.
 */
class WaveDiscoverySortedByValueDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Map.Entry<*, *>).value as Float?, (a as Map.Entry<*, *>).value as Float?)
}
