/*
 * Plays effect sounds through a SoundPool that is built lazily by warmUp or the first play, and
 * that queues every FxKind clip for loading at once. Loads finish asynchronously: a listener
 * records each sample id that loaded successfully, and play stays silent for any kind whose clip
 * is not yet recorded. release drops the pool and both collections, so the next play or warmUp
 * rebuilds and reloads everything.
 */
package com.pelsatia.caroke.remote

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.pelsatia.caroke.R

/**
 * 特效音效播放。
 * 所有種類都預載進 SoundPool；載入未完成前的 [play] 會被略過。
 */
class FxPlayer(context: Context) {

    private val appContext = context.applicationContext
    private var pool: SoundPool? = null
    private val sounds = mutableMapOf<FxKind, Int>()
    private val loaded = mutableSetOf<Int>()

    fun play(kind: FxKind, volume: Int) {
        // Zero or negative volume returns before any pool is built.
        if (volume <= 0) return
        val p = pool ?: create()
        val id = sounds[kind] ?: return
        if (id !in loaded) return
        // Turns the percentage into SoundPool gain, for example 150 clamps to 100 and gives 1.0,
        // and 40 gives 0.4.
        val v = volume.coerceIn(0, 100) / 100f
        p.play(id, v, v, 1, 0, 1f)
    }

    fun release() {
        pool?.release()
        pool = null
        sounds.clear()
        loaded.clear()
    }

    fun warmUp() {
        if (pool == null) create()
    }

    private fun create(): SoundPool {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val p = SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attrs).build()
        p.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) loaded.add(sampleId)
        }
        for (kind in FxKind.entries) {
            sounds[kind] = p.load(appContext, raw(kind), 1)
        }
        pool = p
        return p
    }

    private fun raw(kind: FxKind) = when (kind) {
        FxKind.CLAP -> R.raw.fx_clap
        FxKind.CHEER -> R.raw.fx_cheer
        FxKind.WHISTLE -> R.raw.fx_whistle
        FxKind.LAUGH -> R.raw.fx_laugh
        FxKind.RIMSHOT -> R.raw.fx_rimshot
        FxKind.HEART -> R.raw.fx_heart
        FxKind.ENCORE -> R.raw.fx_encore
        FxKind.BIRTHDAY -> R.raw.fx_birthday
        FxKind.BOO -> R.raw.fx_boo
    }

    private companion object {
        const val MAX_STREAMS = 4
    }
}
