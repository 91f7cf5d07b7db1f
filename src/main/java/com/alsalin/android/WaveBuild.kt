package com.alsalin.android

import com.alsalin.core.model.SongInfo

/**
 * Pairs a list of songs with text notes, which default to empty.
 */
data class WaveBuild(val tracks: List<SongInfo>, val notes: List<String> = emptyList())
