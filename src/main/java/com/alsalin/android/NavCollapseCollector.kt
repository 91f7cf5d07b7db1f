/*
 * Turns each emitted pair of first-visible item index and scroll offset into a signed scroll
 * distance. It adds that distance to the shared travel counter and flips navCollapsed once travel
 * passes a threshold. The Ref holders come from the caller and keep their values from one emit to
 * the next. lastSwitch enforces a 450 ms cooldown between flips.
 */
package com.alsalin.android

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Listens to scroll position and flips the nav-bar state with hysteresis. */
internal class NavCollapseCollector(
    private val lastIndex: Ref.IntRef,
    private val lastOffset: Ref.IntRef,
    private val travel: Ref.FloatRef,
    private val lastSwitch: Ref.LongRef,
    private val navCollapsed: MutableState<Boolean>
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        // Positive px ≈ "scroll forward / down" (content moves up). Negative ≈ scroll back toward top.
        val delta = ((index - lastIndex.element) * 1000 + (offset - lastOffset.element)).toFloat()
        lastIndex.element = index
        lastOffset.element = offset
        // Reset the accumulated travel on direction change.
        if (delta * travel.element < 0) travel.element = delta else travel.element += delta
        val now = SystemClock.uptimeMillis()
        val cooledDown = now - lastSwitch.element > 450
        when {
            // Near the top, the bar is expanded regardless of cooldown or travel.
            index == 0 && offset < 40 -> if (navCollapsed.value) {
                navCollapsed.value = false; lastSwitch.element = now
            }
            cooledDown && travel.element > 140f && !navCollapsed.value -> {
                navCollapsed.value = true
                lastSwitch.element = now; travel.element = 0f
            }
            cooledDown && travel.element < -90f && navCollapsed.value -> {
                navCollapsed.value = false
                lastSwitch.element = now; travel.element = 0f
            }
        }
    }
}
