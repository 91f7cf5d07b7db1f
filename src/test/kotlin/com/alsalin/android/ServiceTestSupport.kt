package com.alsalin.android

import android.os.Looper
import java.time.Duration
import java.util.concurrent.Future
import org.robolectric.Shadows.shadowOf

/**
 * Moves the main looper (and Robolectric's clock) on in 10 ms steps until [done] holds; real
 * threads (network, ExoPlayer's playback thread) get a moment between steps.
 */
internal fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}

/** The value of [future], idling the main looper until it is done. */
internal fun <T> idleFor(future: Future<T>): T {
    idleUntil { future.isDone }
    return future.get()
}
