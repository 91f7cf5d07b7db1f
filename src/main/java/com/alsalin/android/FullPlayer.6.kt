package com.alsalin.android

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
private fun PlayerBackdrop(bitmap: Bitmap?, palette: CoverPalette, scrim: Float = 1f) {
    // 软化用的低分辨率纹理：缓存键只跟源位图有关，避免每帧重算。
    val soft = remember(bitmap) {
        bitmap?.let {
            val max = maxOf(it.width, it.height)
            // Images already within 32 px are used as they are, without a scaled copy.
            if (max <= 32) it
            else {
                // Scale so the longer side becomes 32 px: 1000x500 gives s = 0.032, so 32x16.
                // coerceAtLeast(1) keeps thin images from reaching zero width or height (1000x10
                // gives 0.32, so 1).
                val s = 32f / max
                Bitmap.createScaledBitmap(
                    it,
                    (it.width * s).toInt().coerceAtLeast(1),
                    (it.height * s).toInt().coerceAtLeast(1),
                    true,
                )
            }
        }
    }
    Crossfade(
        targetState = soft,
        animationSpec = tween(700),
        label = "playerBackdrop",
    ) { image ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (image != null) {
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { scaleX = 1.08f; scaleY = 1.08f }
                        .blurBackdrop(),
                    contentScale = ContentScale.Crop,
                    filterQuality = FilterQuality.Low,
                )
            } else {
                Box(modifier = Modifier.fillMaxSize().background(palette.background))
            }
            // The scrim covers both branches. Every stop's alpha scales by scrim: 1 gives 0.42 at
            // the top to 0.86 at the bottom, and 0 hides it.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Black.copy(alpha = 0.42f * scrim),
                            0.45f to Color.Black.copy(alpha = 0.55f * scrim),
                            1f to Color.Black.copy(alpha = 0.86f * scrim),
                        ),
                    ),
                ),
            )
        }
    }
}

/** 背景软化：Android 12+ 用渲染引擎级模糊；更低版本靠低分辨率缩放的“真模糊”。 */
private fun Modifier.blurBackdrop(): Modifier =
    if (Build.VERSION.SDK_INT >= 31 && !Appearance.lightweight) {
        blur(24.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded)
    } else {
        // Below API 31 or in lightweight mode, the only softening is the 32 px texture stretched
        // with low filter quality.
        this
    }
