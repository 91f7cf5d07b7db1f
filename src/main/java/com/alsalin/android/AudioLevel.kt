/*
 * Keeps one shared audio level and a listener count, resetting the level to zero once the count
 * returns to zero.
 */
package com.alsalin.android

import java.util.concurrent.atomic.AtomicInteger

object AudioLevel {
    @Volatile
    var level: Float = 0f

    private val listeners = AtomicInteger(0)

    internal val requested: Boolean get() = listeners.get() > 0
    internal fun acquire() { listeners.incrementAndGet() }
    /**
     * The reset runs only when the count falls exactly from one to zero.
     */
    internal fun release() { if (listeners.decrementAndGet() == 0) level = 0f }
}
