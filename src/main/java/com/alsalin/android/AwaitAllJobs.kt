/*
 * Suspends until every job finishes; awaitAll throws the first failure.
 */
package com.alsalin.android

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

private suspend fun awaitAllJobs(jobs: List<Deferred<Unit>>): List<Unit> =
    jobs.awaitAll()
