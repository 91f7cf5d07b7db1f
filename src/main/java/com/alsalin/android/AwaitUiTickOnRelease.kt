/*
 * Bumps a shared counter on every pointer release, looping until the pointer input scope is
 * cancelled.
 */
package com.alsalin.android

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awaitUiTickOnRelease(uiTick: MutableIntState) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass sees events before child handlers, so releases consumed by children
            // still count.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type == PointerEventType.Release) uiTick.intValue++
        }
    }
}
