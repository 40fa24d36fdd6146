/*
 * Sends a background download request for a song number through a MirrorRoute while suppressing
 * repeats. notify records the send time in a lock-guarded map and then queues the request on the
 * executor. Failures of the request are only logged and never reach the caller.
 */
package com.pelsatia.caroke.catalog

import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.logging.Logger

/**
 * 點歌時就在背景通知下載服務取得該歌曲。
 *
 * 不擋點歌：非同步送出，失敗只記 log；同一首在 [dedupMs] 內只送一次。
 * [clock] 可注入方便測試。
 */
class MirrorNotifier(
    private val route: MirrorRoute,
    private val executor: Executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mirror-notify").apply { isDaemon = true }
    },
    private val dedupMs: Long = 10 * 60_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val sentAt = HashMap<String, Long>()

    /** 排進背景送出；回 true 代表這回合有排程。同歌在 [dedupMs] 內已送過就 false。 */
    @Suppress("ReturnCount")
    fun notify(song: CatalogSong): Boolean {
        val now = clock()
        synchronized(sentAt) {
            val last = sentAt[song.number]
            // With dedupMs 600000 and a send at t=0, a repeat at t=599999 returns false and one at
            // t=600000 is queued. The time is stored before the request runs, so a failed send
            // also blocks repeats for the window.
            if (last != null && now - last < dedupMs) return false
            sentAt[song.number] = now
            // Pruning on every accepted call keeps the map limited to songs sent within the
            // window.
            sentAt.entries.removeAll { now - it.value >= dedupMs } // 順手清掉過期紀錄
        }
        executor.execute {
            try {
                val resp = route.call { it.request(song.number) }
                log.info("已通知下載服務：${song.number} → ${resp.state}")
            } catch (e: Exception) { // 通知失敗只記 log
                log.log(Level.WARNING, "通知下載服務失敗：${song.number}：${e.message}")
            }
        }
        return true
    }

    private companion object {
        val log: Logger = Logger.getLogger("MirrorNotifier")
    }
}
