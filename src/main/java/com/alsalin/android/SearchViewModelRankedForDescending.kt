package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Orders ranked pairs by their score, highest first. */
private fun <T : Comparable<*>> ranked(): Comparator<Pair<SongInfo, T?>> =
    compareByDescending { it.second }
