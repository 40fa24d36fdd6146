package com.pelsatia.caroke.brand

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import androidx.annotation.RawRes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 開屏音效：建立時就開始載入 raw 音檔 [id]，載入完成後才能 [play]。
 * Each instance owns its SoundPool; [release] frees it.
 */
class SplashSound(context: Context, @RawRes id: Int) {
    private val loaded = CompletableDeferred<Boolean>()
    private val pool = SoundPool.Builder()
        .setMaxStreams(1)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        .build()
        // The listener is set before load(), so the completion can't be missed. Only status 0 is
        // a successful load.
        .apply { setOnLoadCompleteListener { _, _, status -> loaded.complete(status == 0) } }
    private val sample = pool.load(context.applicationContext, id, 1)
    private var stream = 0

    /** 等到載入完成；逾時或載入失敗回傳 false。 */
    suspend fun awaitLoaded(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { loaded.await() } ?: false

    fun play() {
        stream = pool.play(sample, 1f, 1f, 1, 0, 1f)
    }

    /** Stream 0 means nothing was played yet. */
    fun stop() {
        if (stream != 0) pool.stop(stream)
    }

    fun release() = pool.release()
}
