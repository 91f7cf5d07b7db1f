/*
 * Sorts map entries by Int value, largest first; swapped arguments put 5 before 2.
 */
package com.alsalin.android

private class SyncArtistPhotosDescending<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int = compareValues(b.value, a.value)
}
