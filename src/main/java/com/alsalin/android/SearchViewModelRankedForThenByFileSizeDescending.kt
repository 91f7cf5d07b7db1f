package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Breaks ties of [previous] by the larger upstream `fileSize` first. */
private fun <T> rankedForThenByFileSizeDescending(
    previous: Comparator<Pair<SongInfo, T?>>,
): Comparator<Pair<SongInfo, T?>> {
    // This only applies where previous ranks two pairs as equal. The larger file then comes first.
    return previous.thenByDescending { it.first.fileSizeBytes }
}
