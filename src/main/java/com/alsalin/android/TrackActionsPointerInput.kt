/*
 * Runs detectTapGestures with an empty onTap, so a recognised tap goes no further.
 */
package com.alsalin.android

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// 消费点击手势，不做任何处理。
internal val TrackActionsTapConsumer = PointerInputEventHandler {
    detectTapGestures(onTap = {})
}
