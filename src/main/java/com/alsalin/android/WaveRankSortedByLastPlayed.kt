package com.alsalin.android

import java.util.Comparator

/**
 * Orders ListeningSignal items by descending lastPlayedAt, and items of other types fail the cast.
 */
class WaveRankSortedByLastPlayed<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as ListeningSignal).lastPlayedAt, (a as ListeningSignal).lastPlayedAt)
}
