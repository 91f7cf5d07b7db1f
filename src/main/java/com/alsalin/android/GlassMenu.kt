package com.alsalin.android

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * How many glass menus and sheets are open. While it is above zero the player card keeps its
 * backdrop live, so a menu opened over the player has something to refract.
 */
object MenuBlur {
    var open by mutableIntStateOf(0)
}

/**
 * A control that opens a menu: its size and centre in the window, and whether an open menu
 * currently stands in for it (the control is then hidden, the panel grows out of its place).
 */
class MenuAnchor {
    var size by mutableStateOf(IntSize.Zero)
    var center by mutableStateOf<Offset?>(null)
    var replacedByMenu by mutableStateOf(false)

    companion object {
        /** The anchor whose menu was requested last; the menu takes it as its trigger. */
        var opening: MenuAnchor? = null
    }
}

/** Records this node's place into [anchor] and hides the node while its menu replaces it. */
fun Modifier.menuAnchor(anchor: MenuAnchor): Modifier = onGloballyPositioned {
    anchor.size = it.size
    anchor.center = it.boundsInWindow().center
}.graphicsLayer { alpha = if (anchor.replacedByMenu) 0f else 1f }

/** The "⋮" button of a track row. It registers itself as the trigger the actions menu grows from. */
@Composable
internal fun TrackMenuButton(onClick: () -> Unit) {
    val anchor = remember { MenuAnchor() }
    IconButton(onClick = { MenuAnchor.opening = anchor; onClick() }, modifier = Modifier.menuAnchor(anchor)) {
        Icon(Icons.Rounded.MoreVert, contentDescription = "Действия с треком")
    }
}

/**
 * The track-actions menu. With glass menus on it is a compact glass panel that grows out of
 * [trigger] (out of the lower right corner without one) over a dimmed scrim; otherwise it is a
 * bottom sheet. [onDismiss] runs once the panel has folded back.
 */
@Composable
internal fun GlassMenu(trigger: MenuAnchor?, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    if (!Appearance.glassMenuActive) {
        GlassModalSheet(onDismiss, content)
        return
    }
    val motion = motionEnabled()
    val scope = rememberCoroutineScope()
    val progress = remember { Animatable(0f) }
    val closing = remember { mutableStateOf(false) }
    val origin = remember { mutableStateOf(Offset.Zero) }
    var positioned by remember { mutableStateOf(false) }
    DisposableEffect(trigger) {
        trigger?.replacedByMenu = true
        MenuBlur.open++
        TrackActionsGlassTriggerDisposable(trigger)
    }
    LaunchedEffect(positioned) { runTrackActionsAnimation(positioned, motion, progress, closing) }
    val close: () -> Unit = {
        if (!closing.value) {
            closing.value = true
            scope.launch {
                if (motion) progress.animateTo(0f, tween(160))
                onDismiss()
            }
        }
    }
    BackHandler(onBack = close)
    Layout(
        content = {
            Box(
                Modifier.fillMaxSize()
                    .graphicsLayer { alpha = progress.value }
                    .background(Color.Black.copy(alpha = 0.32f))
                    .pointerInput(Unit) { detectTapGestures { close() } },
            )
            Column(
                Modifier.pointerInput(Unit, TrackActionsTapConsumer)
                    .glassSurface(
                        PanelShape(progress, trigger), MaterialTheme.colorScheme.surfaceContainerHigh, true, 0.9f,
                        real = true, kind = GlassKind.ContextMenu,
                    )
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
            ) { content() }
        },
        modifier = Modifier.fillMaxSize().onGloballyPositioned {
            origin.value = it.positionInWindow()
            positioned = true
        },
        measurePolicy = TrackActionsGlassMeasurePolicy(
            WindowInsets.systemBars, trigger?.center, positioned, trigger, origin, progress, motion,
        ),
    )
}

/** A bottom sheet counted in [MenuBlur] while it is shown. */
@Composable
internal fun GlassModalSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    DisposableEffect(Unit) {
        MenuBlur.open++
        GlassModalSheetDisposable()
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        dragHandle = ComposableSingletonsGlassMenu.dragHandle,
        content = content,
    )
}
