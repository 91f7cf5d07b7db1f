/*
 * Suspends until the deferred wave build finishes, returning its result or rethrowing its failure.
 */
package com.alsalin.android

import kotlinx.coroutines.Deferred

internal suspend fun awaitWaveBuild(buildJob: Deferred<WaveBuild>): WaveBuild = buildJob.await()
