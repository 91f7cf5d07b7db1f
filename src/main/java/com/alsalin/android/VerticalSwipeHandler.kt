package com.alsalin.android

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Thin wrapper that routes vertical drag gestures to next / previous.
 */
class VerticalSwipeHandler(
  private val onNext: () -> Unit,
  private val onPrevious: () -> Unit,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // dragAmount is the change per drag event, summed over the gesture; a total move of more than
    // 70 up calls onNext, more than 70 down calls onPrevious, once per gesture.
    var total = 0f
    var fired = false
    detectVerticalDragGestures(onDragStart = { total = 0f; fired = false }) { _, dragAmount ->
      total += dragAmount
      if (!fired && total < -70f) { fired = true; onNext() }
      else if (!fired && total > 70f) { fired = true; onPrevious() }
    }
  }
}
