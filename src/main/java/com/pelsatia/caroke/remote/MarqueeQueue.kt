/*
 * Shows one marquee message at a time and keeps later ones waiting in arrival order, up to a
 * pending cap. Each offer takes a fresh serial id. The display passes that id to done to promote
 * the next waiting item, so a stale or repeated done changes nothing.
 */
package com.pelsatia.caroke.remote

import kotlin.collections.ArrayDeque

/**
 * 跑馬燈佇列：同一時間只播一則，其餘排隊。純 Kotlin（無 Android 依賴）。
 * 不上鎖。
 */
class MarqueeQueue(private val maxPending: Int = MAX_PENDING) {

    var current: MarqueeItem? = null
        private set

    private val pending = ArrayDeque<MarqueeItem>()
    private var serial = 0L

    val pendingCount: Int get() = pending.size

    /** 排一則。回 false = 佇列已滿（被丟棄）。正在播的不算在 [maxPending] 裡。 */
    fun offer(text: String, style: MarqueeStyle, from: RemotePhone?): Boolean {
        val item = MarqueeItem(++serial, text, style, from)
        if (current == null) {
            current = item
            return true
        }
        if (pending.size >= maxPending) return false
        pending.addLast(item)
        return true
    }

    /** 指定 id 的訊息播完 → 輪到下一則；id 不一致則忽略。 */
    fun done(id: Long) {
        if (current?.id == id) current = pending.removeFirstOrNull()
    }

    /** 全清。 */
    fun clear() {
        // The serial is not reset, so ids stay unique after clearing.
        pending.clear()
        current = null
    }

    companion object {
        const val MAX_PENDING = 5
    }
}
