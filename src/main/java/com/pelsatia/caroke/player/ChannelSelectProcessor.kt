/*
 * Rewrites 16-bit stereo PCM so that, when route is a Channel, both output channels carry the
 * chosen side. onConfigure decides whether the processor is active, and queueInput copies each
 * buffer. route is read once per buffer, so a switch takes effect from the next buffer, not
 * mid-buffer.
 */
package com.pelsatia.caroke.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

/**
 * 16-bit 立體聲 PCM 聲道處理器：
 * - [VocalRoute.Channel]：只取左或右單側聲道，複製到兩側。
 * - 其他路由（如 [VocalRoute.Stereo]）：透傳。
 */
@UnstableApi
class ChannelSelectProcessor : BaseAudioProcessor() {

    /** 目前的聲道路由，可即時切換。 */
    @Volatile var route: VocalRoute = VocalRoute.Stereo

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        // 只處理 16-bit 立體聲 PCM；其他格式回 NOT_SET（不啟用）。
        val ok = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT &&
            inputAudioFormat.channelCount == 2
        return if (ok) inputAudioFormat else AudioFormat.NOT_SET
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val out = replaceOutputBuffer(remaining)
        val r = route
        if (r is VocalRoute.Channel) {
            // 聲道切換: 只把單側聲道複製到兩側（單聲道拼接）。
            while (inputBuffer.remaining() >= FRAME_BYTES) {
                val left = inputBuffer.short
                val right = inputBuffer.short
                val sel = if (r.left) left else right
                out.putShort(sel)
                out.putShort(sel)
            }
        } else {
            // 其他路由: 直接複製。
            out.put(inputBuffer)
        }
        out.flip()
    }

    private companion object {
        const val FRAME_BYTES = 4 // 16-bit 立體聲每幀 4 bytes (L R)
    }
}
