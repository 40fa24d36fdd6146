/*
 * Boosts 16-bit PCM by a user gain while keeping peaks below a fixed ceiling. It uses a one-pole
 * envelope env, which onConfigure sizes for the sample rate and queueInput updates once per frame.
 * env carries over between buffers. It resets to 1 in onReset and in any buffer processed at zero
 * or negative gain.
 */
package com.pelsatia.caroke.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

/**
 * 簡易峰值限幅器 (peak limiter)：把 16-bit PCM 依 [gainDb] 放大，
 * 放大後峰值超過 [CEILING] 時立即壓低 (attack)，之後依 [RELEASE_MS] 逐步放鬆回原增益 (release)。
 * 增益 ≤ 0 dB 時直接透傳。
 */
@UnstableApi
class GainLimiterProcessor : BaseAudioProcessor() {

    /** 增益 dB，可即時調整。 */
    @Volatile var gainDb: Double = 0.0

    private var channels = 0
    private var releaseCoeff = 0.0
    /**
     * Gain reduction multiplier in (0, 1]; 1 means no limiting.
     */
    private var env = 1.0

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT)
            return AudioFormat.NOT_SET
        channels = inputAudioFormat.channelCount
        // Per-frame smoothing factor: at 48000 Hz, 1 - exp(-1000/(150*48000)) is about 0.000139,
        // so env recovers about 63 percent of the way to 1 in 150 ms.
        releaseCoeff = 1.0 - exp(-1000.0 / (RELEASE_MS * inputAudioFormat.sampleRate))
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val output = replaceOutputBuffer(remaining)
        val db = gainDb
        if (db <= 0.0) {
            // 增益 ≤ 0 dB：直接透傳，並重設限幅狀態。
            env = 1.0
            output.put(inputBuffer)
            output.flip()
            return
        }
        // Converts dB to a linear factor, so 6 dB gives about 1.995.
        val linearGain = 10.0.pow(db / 20.0)
        val frame = ShortArray(channels)
        while (inputBuffer.remaining() >= channels * 2) {
            // Uses the largest absolute sample across channels, so all channels in a frame share
            // one gain and keep their balance.
            var peak = 0
            for (i in 0 until channels) {
                frame[i] = inputBuffer.short
                peak = max(peak, abs(frame[i].toInt()))
            }
            val amplified = peak * linearGain
            // release：限幅狀態往 1 放鬆
            env += releaseCoeff * (1.0 - env)
            // attack：放大後峰值超過上限就立即壓低
            if (amplified * env > CEILING) env = CEILING / amplified
            // With peak 20000 and gain 2, amplified is 40000, so env drops to about 0.73 and the
            // output peak lands on the ceiling.
            val gain = env * linearGain
            for (i in 0 until channels) {
                // Truncation and clamping keep every sample within 16-bit range.
                val v = (frame[i] * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                output.putShort(v.toShort())
            }
        }
        output.flip()
    }

    override fun onReset() {
        env = 1.0
    }

    private companion object {
        // 輸出峰值上限 (≈ -1dBFS)；留餘地避開 ±32767。
        const val CEILING = 29195.397
        // 放鬆時間 (ms)。
        const val RELEASE_MS = 150.0
    }
}
