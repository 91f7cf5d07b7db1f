package com.music.bitchord.data.model

/**
 * Maps one recording's timeline onto another's as a list of matching segments.
 */
class VersionTimeMap(segments: List<Segment>) {
    /** Segments sorted by [fromStartMs]. */
    val segments: List<Segment> = segments.sortedBy { it.fromStartMs }

    /**
     * @param fromStartMs where this block starts on the map's own timeline
     * @param toStartMs where it starts on the other recording's timeline
     * @param durationMs how long this block lasts on both timelines
     */
    data class Segment(val fromStartMs: Long, val toStartMs: Long, val durationMs: Long)

    init {
        require(this.segments.isNotEmpty()) { "a time map needs at least one segment" }
    }

    /**
     * The other recording's position at [positionMs] on this map's own timeline. Positions in a
     * gap before a segment snap to that segment's start; positions past the end clamp to the last
     * segment's end.
     */
    fun map(positionMs: Long): Long {
        // With one segment (from 1000, to 5000, 2000 long), 500 maps to 5000, 1500 to 5500, and
        // 4000 to 7000.
        for (seg in segments) {
            when {
                // Segments are sorted, so a position that missed every earlier segment lies in a
                // gap.
                positionMs < seg.fromStartMs -> return seg.toStartMs
                positionMs - seg.fromStartMs < seg.durationMs ->
                    return seg.toStartMs + (positionMs - seg.fromStartMs)
            }
        }
        val last = segments.last()
        return last.toStartMs + last.durationMs
    }

    /** The same map with the two recordings' roles swapped. */
    fun inverted(): VersionTimeMap = VersionTimeMap(segments.map {
        // The constructor re-sorts these by their new fromStartMs.
        Segment(fromStartMs = it.toStartMs, toStartMs = it.fromStartMs, durationMs = it.durationMs)
    })
}
