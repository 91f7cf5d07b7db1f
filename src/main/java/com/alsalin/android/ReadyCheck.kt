/*
 * Wraps ready and its arguments as a no-argument function, so each call re-checks readiness
 * against the found map, discoveries and artists as they change.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

import kotlin.jvm.internal.Ref

private class ReadyCheck(
    private val found: Map<String, SongInfo>,
    private val coldStart: Boolean,
    private val limit: Int,
    private val discoveries: Ref.IntRef,
    private val urgent: () -> Boolean,
    private val foundArtists: HashSet<String>,
    private val fast: Boolean,
    private val preferPersonalStart: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean = ready(found, coldStart, limit, discoveries, urgent, foundArtists, fast, preferPersonalStart)
}
