package com.alsalin.android

import java.util.Comparator

/**
 * Orders Genre items by the coefficient for their id, highest first, with missing ids counting as
 * 0.6.
 */
class WaveGenreQueriesSortedByCoefficient<T>(private val coefficients: Map<String, Float>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(coefficients[(b as Genre).id] ?: 0.6f, coefficients[(a as Genre).id] ?: 0.6f)
}
