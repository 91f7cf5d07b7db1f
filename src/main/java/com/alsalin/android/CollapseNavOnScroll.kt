package com.alsalin.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlin.jvm.internal.Ref

/**
 * Collapses the navigation bar as the list scrolls forward and expands it again when scrolling
 * back or reaching the top. In lightweight mode the bar is only expanded.
 */
internal suspend fun collapseNavOnScroll(activeList: LazyListState, navCollapsed: MutableState<Boolean>) {
    // Reset first, so lightweight mode or a newly attached list always starts expanded.
    navCollapsed.value = false
    if (Appearance.lightweight) return
    // Seeded from the current position, so the first snapshot emission gives delta 0.
    val lastIndex = Ref.IntRef().apply { element = activeList.firstVisibleItemIndex }
    val lastOffset = Ref.IntRef().apply { element = activeList.firstVisibleItemScrollOffset }
    val travel = Ref.FloatRef(); val lastSwitch = Ref.LongRef()
    snapshotFlow { activeList.firstVisibleItemIndex to activeList.firstVisibleItemScrollOffset }
        .collect(NavCollapseCollector(lastIndex, lastOffset, travel, lastSwitch, navCollapsed))
}
