/*
 * Feeds a shifted playback clock to the video renderer so video can be offset from audio by a
 * delay that may change at any time. delayUs is called again on every render and progress query,
 * so both see the current delay. VideoDelay.shift does the arithmetic.
 */
package com.pelsatia.caroke.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

/**
 * 帶影片延遲的渲染器：[render] 與 [getDurationToProgressUs] 收到的播放位置都先經
 * [VideoDelay.shift] 依目前延遲平移，再交給 [MediaCodecVideoRenderer]。
 *
 * @param delayUs 回傳目前影片延遲的函式。
 */
@OptIn(UnstableApi::class)
internal class DelayedVideoRenderer(
    builder: MediaCodecVideoRenderer.Builder,
    private val delayUs: () -> Long,
) : MediaCodecVideoRenderer(builder) {

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        super.render(VideoDelay.shift(positionUs, delayUs()), elapsedRealtimeUs)
    }

    override fun getDurationToProgressUs(
        positionUs: Long,
        elapsedRealtimeUs: Long,
        isOnBufferAvailableListenerRegistered: Boolean,
    ): Long {
        return super.getDurationToProgressUs(
            VideoDelay.shift(positionUs, delayUs()),
            elapsedRealtimeUs,
            isOnBufferAvailableListenerRegistered,
        )
    }
}
