/*
 * Stores per-song vocal mode choices in an immutable map keyed by song id; each remember returns a
 * new instance, and the default mode is never stored.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.player.VocalMode

/** 每首歌「上次選的人聲」記憶；沒記過的歌回傳 [DEFAULT]。 */
data class VocalMemory(val choices: Map<String, VocalMode> = emptyMap()) {

    fun modeFor(songId: String): VocalMode = choices[songId] ?: DEFAULT

    /** [DEFAULT] 不佔儲存：選回預設就清掉這首的記錄。 */
    fun remember(songId: String, mode: VocalMode): VocalMemory = VocalMemory(
        if (mode == DEFAULT) choices - songId else choices + (songId to mode)
    )

    companion object {
        /** 還沒選過人聲 = 原唱。 */
        val DEFAULT: VocalMode = VocalMode.ORIGINAL
    }
}
