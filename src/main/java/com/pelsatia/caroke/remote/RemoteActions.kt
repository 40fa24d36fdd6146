/*
 * Declares what a phone remote can ask of the player. It can edit the queue by Long key, control
 * playback, volume, key shift and vocal mode, and look up a song by number through a suspending
 * call. It can also read the current entry, the upcoming entries and the vocal mode.
 */
package com.pelsatia.caroke.remote

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.queue.QueueEntry
import com.pelsatia.caroke.queue.RequestResult

/**
 * 手機遙控需要的播放端操作。
 */
interface RemoteActions {
    /** 點唱。 */
    fun request(song: Song, by: String?): RequestResult

    /** 插到下一首。 */
    fun insertNext(song: Song, by: String?)

    /** 從等待區移除一筆。 */
    fun remove(key: Long)

    /** 某筆直接變成下一首（插隊）。 */
    fun moveToNext(key: Long)

    /** 等待區重排：[key] 那筆移到 [index]。 */
    fun move(key: Long, index: Int)

    fun pause()

    fun resume()

    fun skip()

    /** 重唱。 */
    fun restart()

    fun setVolume(percent: Int)

    /** 變調（半音，負=降 Key）。 */
    var keyShift: Int

    fun setVocal(mode: VocalMode)

    /** 取媒體庫歌曲（找不到回 null）。 */
    suspend fun findSong(number: String): Song?

    /** 等待中的排隊。 */
    val upcoming: List<QueueEntry>

    /** 正在唱（沒有 = null）。 */
    val current: QueueEntry?

    /** 目前人聲模式。 */
    val vocalMode: VocalMode
}
