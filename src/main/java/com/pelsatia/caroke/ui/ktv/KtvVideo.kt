package com.pelsatia.caroke.ui.ktv

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.pelsatia.caroke.R
import com.pelsatia.caroke.player.TransferStats
import com.pelsatia.caroke.ui.MiniStartupText

// Letterbox color for wide layouts: the whole video block is one solid charcoal
// instead of pure black around the picture.
val CarLetterbox = Color(0xFF14121C)

/** Tracks the player's play/pause state. */
@Composable
fun rememberPaused(player: Player?): Boolean {
    // Starts from the player's current playWhenReady so the first frame is right. A null player
    // reads as not paused. Keying on player resets the state when the player instance changes.
    val paused = remember(player) { mutableStateOf(player?.playWhenReady == false) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                paused.value = !playWhenReady
            }
        }
        player?.addListener(listener)
        // Removing the listener on dispose or player change stops an old player from writing into
        // state that belongs to the new one.
        onDispose { player?.removeListener(listener) }
    }
    return paused.value
}

/**
 * Current video width ÷ height (pixel-aspect corrected), or null while the track
 * hasn't reported a size yet.
 */
@Composable
fun rememberVideoAspect(player: Player?): Float? {
    // Reads the size the player already knows, since onVideoSizeChanged only fires on later
    // changes. A null player gives null.
    val aspect = remember(player) { mutableStateOf(player?.videoSize?.let(::aspectOf)) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                aspect.value = aspectOf(videoSize)
            }
        }
        player?.addListener(listener)
        onDispose { player?.removeListener(listener) }
    }
    return aspect.value
}

/**
 * A zero width or height gives null rather than a division by zero. For example, 1440×1080 with
 * pixelWidthHeightRatio 4/3 gives 1440 × 1.333 / 1080 ≈ 1.78, which is 16:9.
 */
private fun aspectOf(size: VideoSize): Float? =
    if (size.width > 0 && size.height > 0) size.width * size.pixelWidthHeightRatio / size.height else null

/**
 * Reactive Compose wrapper around a Media3 PlayerView.
 */
@Composable
fun VideoSurface(
    player: Player?,
    modifier: Modifier = Modifier,
    onTap: (() -> Unit)? = null,
    /** Background painted behind the video and used as the shutter color. */
    color: Color = Color.Black,
) {
    Box(modifier.background(color)) {
        if (player != null) {
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        // The shutter shows before the first frame and between tracks, so it uses
                        // the same color as the background to avoid a black flash in the
                        // letterbox.
                        setShutterBackgroundColor(color.toArgb())
                        setBackgroundColor(color.toArgb())
                        useController = false
                        keepScreenOn = true
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // The native PlayerView must never take focus.
                        isFocusable = false
                        // Blocking descendants keeps D-pad or key focus from landing inside the
                        // PlayerView's child views.
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // The factory runs once per view, so the player is attached here;
                        // update rebinds a changed player, and onRelease detaches it when the
                        // view leaves composition.
                        this.player = player
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.player = player },
                onRelease = { it.player = null },
            )
        }
        // Invisible tap-anywhere layer above the native view.
        if (onTap != null) {
            // This is declared after the AndroidView so it sits above it and receives taps first.
            // Keying pointerInput on onTap restarts detection when the callback changes.
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(onTap) { detectTapGestures(onTap = { onTap() }) },
            )
        }
    }
}

/**
 * The mini video block. Before the player is opened it shows a start button or
 * an idle block; once opened, the single VideoSurface stays in the block with
 * its overlays.
 */
@Composable
fun MiniVideo(
    player: Player?,
    opened: Boolean,
    canStart: Boolean,
    status: String?,
    onOpen: () -> Unit,
    onStart: () -> Unit,
    onIdle: () -> Unit,
    modifier: Modifier = Modifier,
    songId: String? = null,
    transferStats: (() -> TransferStats)? = null,
) {
    val dims = LocalKtvDimens.current

    // No video block before the player is opened.
    if (!opened) {
        if (canStart) {
            KtvButton(stringResource(R.string.queue_start), Icons.Filled.PlayArrow, onStart, modifier, tone = BlockTone.SELECTED)
        } else {
            KtvBlock(modifier = modifier, onClick = onIdle) {}
        }
        // Returning early means no PlayerView is created until the block is opened.
        return
    }

    KtvBlock(modifier = modifier, onClick = onOpen) {
        val wide = dims.wideVideo
        // Inset by 3dp with the corner reduced by the same 3dp, so the inner rounding stays
        // concentric with the block. For example, a 16dp corner gives a 13dp inner corner.
        Box(Modifier.fillMaxSize().padding(3.dp).clip(RoundedCornerShape(dims.corner - 3.dp))) {
            VideoSurface(
                player = player,
                modifier = Modifier.fillMaxSize(),
                onTap = onOpen,
                // Wide layouts use the letterbox color, others pure black.
                color = if (wide) CarLetterbox else Color.Black,
            )
            // Status text over the surface.
            if (status != null) {
                Text(
                    status,
                    Modifier.align(Alignment.Center).padding(8.dp),
                    color = Color.White,
                    style = secondaryStyle(),
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                )
            }
            // Without a status, show transfer progress over the surface.
            if (status == null && transferStats != null) {
                // This shows only when there is no status, so the two texts never overlap at
                // center.
                MiniStartupText(
                    songId = songId,
                    transferStats = transferStats,
                    style = secondaryStyle(),
                    modifier = Modifier.align(Alignment.Center).padding(8.dp),
                )
            }
            KtvVideoLogo(stacked = false, modifier = Modifier.align(Alignment.TopStart).padding(10.dp))
            // Fullscreen hint: a round badge on wide layouts, a small caption otherwise.
            if (wide) {
                // Resolved here because stringResource is composable and cannot be called inside
                // the semantics block.
                val fsLabel = stringResource(R.string.ktv_fullscreen)
                Box(
                    Modifier
                        .align(Alignment.TopEnd).padding(8.dp)
                        .size(40.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                        .semantics { contentDescription = fsLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    // The description is null because the enclosing Box already carries it.
                    Icon(KtvIcons.fullscreen, null, Modifier.size(22.dp), tint = Color.White)
                }
            } else {
                Row(
                    Modifier
                        .align(Alignment.BottomEnd).padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The icon has no description since the caption next to it reads the same
                    // label.
                    Icon(KtvIcons.fullscreen, null, Modifier.size(dims.icon * 0.7f), tint = Color.White)
                    Text(
                        stringResource(R.string.ktv_fullscreen),
                        color = Color.White,
                        style = secondaryStyle().copy(fontSize = dims.secondary * 0.8f),
                    )
                }
            }
        }
    }
}
