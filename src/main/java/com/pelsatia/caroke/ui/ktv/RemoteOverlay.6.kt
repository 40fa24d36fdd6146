package com.pelsatia.caroke.ui.ktv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.pelsatia.caroke.R
import com.pelsatia.caroke.remote.FxKind

// Slides its content across the full width at the given speed, then calls onDone.
@Composable
private fun FlyingText(
    id: Long,
    speed: Dp,
    onDone: () -> Unit,
    content: @Composable () -> Unit,
) {
    val speedPx = with(LocalDensity.current) { speed.toPx() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds(),
    ) {
        val w = constraints.maxWidth.toFloat()
        val textWidth = remember(id) { mutableIntStateOf(0) }
        // Starts at w, just past the right edge. Keying on id resets position and width for each
        // new item.
        val x = remember(id) { Animatable(w) }
        // Keyed on the measured width so the effect starts again once onSizeChanged reports a real
        // size.
        LaunchedEffect(id, textWidth.intValue) {
            // Only animate once the content has been measured.
            if (textWidth.intValue <= 0) return@LaunchedEffect
            // Duration is the box width divided by the speed, e.g. w = 1080 px at speedPx = 270
            // px/s gives 4000 ms. The target -(w + textWidth) is reached in that time, and onDone
            // runs only after the animation completes.
            x.animateTo(-(w + textWidth.intValue), tween((w / speedPx * 1000).toInt(), easing = LinearEasing))
            onDone()
        }
        Box(
            modifier = Modifier
                .graphicsLayer { translationX = x.value }
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .onSizeChanged { textWidth.intValue = it.width },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/**
 * Exhaustive when, so a new FxKind fails to compile until it has a label.
 */
private fun fxLabel(kind: FxKind): Int = when (kind) {
    FxKind.CLAP -> R.string.remote_fx_clap
    FxKind.CHEER -> R.string.remote_fx_cheer
    FxKind.WHISTLE -> R.string.remote_fx_whistle
    FxKind.LAUGH -> R.string.remote_fx_laugh
    FxKind.RIMSHOT -> R.string.remote_fx_rimshot
    FxKind.HEART -> R.string.remote_fx_heart
    FxKind.ENCORE -> R.string.remote_fx_encore
    FxKind.BIRTHDAY -> R.string.remote_fx_birthday
    FxKind.BOO -> R.string.remote_fx_boo
}

/**
 * Some kinds share an icon, so the label is what tells them apart.
 */
private fun fxIcon(kind: FxKind): ImageVector = when (kind) {
    FxKind.CLAP -> KtvIcons.thumbUp
    FxKind.CHEER -> Icons.Filled.Star
    FxKind.WHISTLE -> KtvIcons.musicNote
    FxKind.LAUGH -> Icons.Filled.Face
    FxKind.RIMSHOT -> KtvIcons.musicNote
    FxKind.HEART -> Icons.Filled.Favorite
    FxKind.ENCORE -> KtvIcons.thumbUp
    FxKind.BIRTHDAY -> Icons.Filled.Star
    FxKind.BOO -> KtvIcons.thumbDown
}
