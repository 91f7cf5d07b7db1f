/*
 * A title and artist pair to search lyrics with.
 */
package com.alsalin.core.lyrics

data class LyricQuery(val title: String, val artist: String)
