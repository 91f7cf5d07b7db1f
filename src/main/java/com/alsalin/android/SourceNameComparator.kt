/*
 * Orders strings by comparing the sourceName value each one maps to.
 */
package com.alsalin.android

class SourceNameComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(sourceName(a), sourceName(b))
}
