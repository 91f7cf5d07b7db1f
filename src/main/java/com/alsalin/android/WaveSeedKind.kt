/*
 * Lists the three kinds of search seed a WaveSeed can carry.
 */
package com.alsalin.android

enum class WaveSeedKind { ARTIST, GENRE, BASE }
