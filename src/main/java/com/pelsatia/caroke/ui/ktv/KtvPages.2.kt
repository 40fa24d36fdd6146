package com.pelsatia.caroke.ui.ktv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** The live mini/background video, with the remote overlaid when remote UI state is present. */
@Composable
fun MiniVideoFor(context: KtvContext, status: String, modifier: Modifier) {
    val remote = LocalRemoteUi.current
    // Without remote UI state, the bare video is drawn with no wrapping Box or overlay.
    if (remote == null) {
        MiniVideoOnly(context, status, modifier)
        return
    }
    Box(modifier = modifier) {
        // Both children match the Box, so the overlay always covers exactly the area the caller's
        // modifier gives the video.
        MiniVideoOnly(context, status, Modifier.matchParentSize())
        val remoteVisible = true
        val videoAspect = rememberVideoAspect(context.playback.player)
        RemoteOverlay(
            state = remote,
            visible = remoteVisible,
            home = context.entry.page == KtvPage.Home,
            modifier = Modifier.matchParentSize(),
            aspect = videoAspect,
        )
    }
}

@Composable
private fun MiniVideoOnly(context: KtvContext, status: String, modifier: Modifier) {
    // hasVideo is false whenever the queue is idle, even if the player still holds a video.
    val playback = context.playback
    com.pelsatia.caroke.ui.ktv.MiniVideo(
        player = playback.player,
        hasVideo = !context.state.queue.isIdle,
        hasUpcoming = context.state.queue.upcoming.isNotEmpty(),
        status = status,
        onFullscreen = context.openFullscreen,
        onTogglePause = context.transport.togglePause,
        onSong = remember(context) {
            {
                // Opens Songs only when another page is showing; tapping while already on Songs
                // does nothing.
                if (context.entry.page != KtvPage.Songs) context.openFromBar("video", KtvPage.Songs)
                Unit
            }
        },
        modifier = modifier
            .testTag("ktv-mini-video")
            .then(context.focusKey("video")),
        songId = context.state.queue.current?.song?.id,
        transferStats = playback.transferStats,
    )
}

@Composable
private fun VideoColumn(context: KtvContext, status: String, modifier: Modifier) {
    val d = LocalKtvDimens.current
    if (d.stacked) {
        // Stacked layout: video band paired with the now-playing block.
        HalfVideoBand(
            modifier = modifier,
            video = { m -> MiniVideoFor(context, status, m) },
            side = { m -> NowPlayingBlock(context, m) },
        )
    } else if (d.wideVideo) {
        // Wide video: the mini video fills the whole column.
        MiniVideoFor(context, status, modifier)
    } else {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(d.gap)) {
            // A fixed 16:9 box keeps the video's height set by its width, so the weighted block
            // below gets whatever height is left.
            val miniModifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            MiniVideoFor(context, status, miniModifier)
            // Two-column home shows the queue preview here on every page except Queue, where the
            // now-playing block takes its place.
            if (d.homeTwoColumns && context.entry.page != KtvPage.Queue) {
                // Two-column home: the queue preview sits below the player.
                QueuePreview(
                    context,
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .then(context.focusKey("queue-preview")),
                )
            } else {
                NowPlayingBlock(context, Modifier.weight(1f).fillMaxWidth())
            }
        }
    }
}
