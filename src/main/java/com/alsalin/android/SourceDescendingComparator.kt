package com.alsalin.android

import com.alsalin.core.model.SongInfo

/** Orders songs from YouTubeMusicClient before all others. */
private class SourceDescendingComparator : Comparator<SongInfo> {
    /**
     * False sorts before true, so swapping a and b puts YouTubeMusicClient songs first. Songs with
     * the same kind of source tie.
     */
    override fun compare(a: SongInfo, b: SongInfo): Int = compareValues(
        b.source == "YouTubeMusicClient",
        a.source == "YouTubeMusicClient",
    )
}
