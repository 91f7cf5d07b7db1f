package com.alsalin.android

import com.alsalin.core.source.MusicCollection

/** Identifies an album by its source together with its id. */
fun MusicCollection.albumKey(): Pair<String, String> = source to id
