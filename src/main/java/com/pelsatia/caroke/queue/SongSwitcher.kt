/*
 * Drives a MediaOps through song changes: beginSwitch halts, relabels and closes the ready gate,
 * mediaReady opens it, and end halts and clears. Unpausing re-prepares only when ready and the
 * player is idle with media.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

/**
 * 換/關歌的單一執行點：停播、換上新歌的片名，並在新媒體就緒前不讓解除暫停去重新 prepare。
 */
class SongSwitcher(private val ops: MediaOps) {

    /** 換歌就緒閘門：就緒前解除暫停不會重新 prepare。 */
    private var ready = false

    /** 使用者/系統要求的「此刻不要自己出聲」。 */
    var paused: Boolean
        get() = !ops.playWhenReady
        set(value) {
            if (!value && ready && ops.idle && ops.hasMedia) ops.prepare()
            ops.playWhenReady = !value
        }

    /** 開始換歌：停播 → 換上該首的片名，之後等 [mediaReady]。 */
    fun beginSwitch(song: Song) {
        ready = false
        ops.halt()
        ops.relabel(song)
    }

    /** 原生回報新媒體就緒。 */
    fun mediaReady() {
        ready = true
    }

    /** 全部播完：停播 → 清媒體。 */
    fun end() {
        ready = false
        ops.halt()
        ops.clear()
    }
}
