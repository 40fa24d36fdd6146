/*
 * Extends DefaultRenderersFactory so that audio is decoded into a PCM-only DefaultAudioSink that
 * carries the given audio processors, with an FFmpeg audio renderer placed after the default audio
 * renderers. Because the sink refuses every format other than raw PCM, and also refuses offload,
 * compressed audio cannot bypass the processors. The default video renderers are replaced by a
 * single DelayedVideoRenderer that reads the delay lambda.
 */
package com.pelsatia.caroke.player

import android.content.Context
import android.os.Handler
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegAudioRenderer

/**
 * audioProcessors are handed to every sink this factory builds, and videoDelayUs is passed on to
 * the video renderer, which reads it during playback.
 */
class KaraokeRenderersFactory(
    context: Context,
    private val audioProcessors: Array<AudioProcessor>,
    private val videoDelayUs: () -> Long,
) : DefaultRenderersFactory(context) {

    init {
        // Lets a MediaCodec renderer try the next decoder when one fails to initialize.
        setEnableDecoderFallback(true)
    }

    /**
     * 套 audio processors 給 [DefaultAudioSink]（關閉 float 輸出）。
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink {
        // Float output is always off, whatever enableFloatOutput the caller passes.
        val sink = DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .setAudioProcessors(audioProcessors)
            .build()
        // 包成只收 PCM、不做 offload 的 sink
        return PcmOnlyAudioSink(sink)
    }

    // 在原本的 audio renderer 清單之後，
    // 再加上 FfmpegAudioRenderer
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // 先把 base 清單排進去
        super.buildAudioRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        // 接著塞 FfmpegAudioRenderer 進去，作為 FFmpeg 解碼的後備 renderer
        out.add(FfmpegAudioRenderer(eventHandler, eventListener, audioSink))
    }

    /**
     * 套 [DelayedVideoRenderer]：依 [videoDelayUs] 推延影片幀顯示。
     */
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        val builder =
            MediaCodecVideoRenderer.Builder(context)
                .setCodecAdapterFactory(codecAdapterFactory)
                .setMediaCodecSelector(mediaCodecSelector)
                .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                .setEnableDecoderFallback(enableDecoderFallback)
                .setEventHandler(eventHandler)
                .setEventListener(eventListener)
                .setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
        // super is not called, so this is the only video renderer; the builder is handed over
        // unbuilt to DelayedVideoRenderer.
        out.add(DelayedVideoRenderer(builder, videoDelayUs))
    }

    /** 只接受 `audio/raw`（PCM），其他格式全報 unsupported，也不支援 offload。 */
    private class PcmOnlyAudioSink(sink: AudioSink) : ForwardingAudioSink(sink) {
        /**
         * Derived from getFormatSupport, so both methods agree.
         */
        override fun supportsFormat(format: Format): Boolean = getFormatSupport(format) != AudioSink.SINK_FORMAT_UNSUPPORTED

        override fun getFormatSupport(format: Format): Int =
            if (format.sampleMimeType == MimeTypes.AUDIO_RAW) {
                // Raw PCM still defers to the wrapped sink, which may report some encodings as
                // unsupported.
                super.getFormatSupport(format)
            } else {
                AudioSink.SINK_FORMAT_UNSUPPORTED
            }

        /**
         * Offload is refused for every format, so audio always goes through the processors.
         */
        override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport = AudioOffloadSupport.DEFAULT_UNSUPPORTED
    }
}
