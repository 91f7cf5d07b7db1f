/*
 * Groups strings by themselves, so grouping operations such as eachCount give a tally per distinct
 * string from the wrapped iterable.
 */
package com.alsalin.android

import kotlin.collections.Grouping

private class SyncArtistPhotosGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
