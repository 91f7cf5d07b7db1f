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
    // dragAmount is the change per drag event; a move of more than 70 up calls onNext, more than
    // 70 down calls onPrevious.
    detectVerticalDragGestures { _, dragAmount ->
      if (dragAmount < -70f) onNext()
      else if (dragAmount > 70f) onPrevious()
    }
  }
}
