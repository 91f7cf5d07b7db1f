/*
 * Shows a cover bitmap for a URL, starting from CoverCache.peek and calling CoverCache.load only
 * when that gives null. A missing, blank or "NULL" URL, or a null bitmap, shows the fallback
 * instead.
 */
package com.alsalin.android

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

@Composable
fun CoverImage(
    url: String?,
    modifier: Modifier = Modifier,
    maxSide: Int = 512,
    fallback: @Composable () -> Unit,
) {
    if (url.isNullOrBlank() || url == "NULL") {
        fallback()
        return
    }
    // Keying on url and maxSide restarts the state when either changes, so the previous cover's
    // bitmap is not kept.
    val bitmap by key(url, maxSide) {
        produceState(CoverCache.peek(url, maxSide)) {
            if (value == null) value = CoverCache.load(url, maxSide)
        }
    }
    bitmap?.let {
        val imageBitmap = remember(it) { it.asImageBitmap() }
        Image(imageBitmap, null, modifier, contentScale = ContentScale.Crop)
    } ?: fallback()
}
