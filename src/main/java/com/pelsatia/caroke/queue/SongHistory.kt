/*
 * Builds new history lists from old ones; songs are matched by id, so record and remove never
 * mutate the list they receive.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

/** 歌曲「播放紀錄」的純規則：最近播過的在最前、不重複、保留上限。 */
object SongHistory {
    const val LIMIT = 200

    /** 把這首提到最前；若歌單裡已有同一首就改放前面（不留舊位置的重複），超過上限就捨棄最舊的。 */
    fun record(history: List<Song>, song: Song): List<Song> =
        (listOf(song) + history.filterNot { it.id == song.id }).take(LIMIT)

    fun remove(history: List<Song>, id: String): List<Song> = history.filterNot { it.id == id }
}
