package com.alsalin.android

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val PlayerInk = Color(0xFFF4F4F2)

@Composable
private fun ExpressiveKey(
    icon: ImageVector,
    description: String,
    container: Color,
    content: Color,
    modifier: Modifier,
    shape: Shape,
    onClick: () -> Unit,
    buffering: Boolean = false,
    iconSize: Dp = 28.dp,
) {
    val liquid = Appearance.liquidGlass
    // One interaction source feeds both the Surface and the pressed state, so the scale follows
    // the actual press.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val reduceMotion = motionEnabled()
    // The key shrinks to 92% on press only when motionEnabled() is true and liquid glass is off;
    // otherwise it stays at full size.
    val target = if (pressed && reduceMotion && !liquid) 0.92f else 1f
    // When motionEnabled() is false, the scale snaps instead of springing (damping 0.75, stiffness
    // 500).
    val springSpec: FiniteAnimationSpec<Float> =
        if (reduceMotion) spring(0.75f, 500f)
        else snap()
    val scale by animateFloatAsState(target, springSpec, label = "keyPress")
    // With liquid glass the container is transparent and content uses PlayerInk, so the passed
    // colours are ignored.
    val keyContainer = if (liquid) Color.Transparent else container
    val keyContent = if (liquid) PlayerInk else content
    Surface(
        onClick = onClick,
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .glassSurface(
                shape,
                vinyl,
                liquid,
                0.54f,
                live = GlassLive.Full,
                material = GlassMaterial.Clear,
            )
            .semantics { contentDescription = description },
        shape = shape,
        color = keyContainer,
        contentColor = keyContent,
        interactionSource = interaction,
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (buffering) {
                // A spinner takes the icon's place while buffering.
                CircularProgressIndicator(
                    modifier = Modifier.size(iconSize),
                    strokeWidth = 2.dp,
                    color = keyContent,
                )
            } else {
                // The Surface already carries the description, so the icon stays unlabelled to
                // avoid announcing it twice.
                Icon(icon, contentDescription = null, modifier = Modifier.size(iconSize))
            }
        }
    }
}
