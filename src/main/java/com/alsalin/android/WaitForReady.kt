/*
 * Polls ready every 50 ms and returns once it holds or the anchor job stops being active; it
 * neither cancels the job nor reads its result.
 */
package com.alsalin.android

import com.alsalin.core.model.SongInfo

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

private suspend fun waitForReady(
    anchorJob: Deferred<Result<Unit>>,
    found: Map<String, SongInfo>,
    coldStart: Boolean,
    limit: Int,
    discoveries: Ref.IntRef,
    urgent: () -> Boolean,
    foundArtists: HashSet<String>,
    fast: Boolean,
    preferPersonalStart: Boolean,
) {
    while (anchorJob.isActive && !ready(found, coldStart, limit, discoveries, urgent, foundArtists, fast, preferPersonalStart)) delay(50)
}
