package com.alsalin.android

/** A search seed: its [kind], the [query] to run, and an optional [artist] or [genre]. */
data class WaveSeed(val kind: WaveSeedKind, val query: String, val artist: String? = null, val genre: Genre? = null)
