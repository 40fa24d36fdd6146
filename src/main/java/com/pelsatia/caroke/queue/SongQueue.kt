/*
 * Models a karaoke queue as an optional current entry and an ordered upcoming list, each entry
 * carrying a numeric key. Every change returns a new SongQueue, or the same instance when nothing
 * moves, through the private copy, which keeps nextKey above every key in use. Request appends to
 * the tail, insertNext puts a song at the head, and advance pops the head of upcoming into
 * current. Remove, move and moveToNext locate entries by key and touch only upcoming, so the
 * current entry cannot be removed or moved.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

/** 排隊佇列領域模型：正在唱的一首加上依序等候的節目表。 */
class SongQueue private constructor(
    val current: QueueEntry?,
    val upcoming: List<QueueEntry>,
    private val nextKey: Long,
) {
    constructor() : this(null, emptyList(), nextKey = 1)

    private val entries: List<QueueEntry> get() = listOfNotNull(current) + upcoming
    val isIdle: Boolean get() = current == null
    /** 佇列裡所有歌（含正在唱的），依順序。 */
    val songs: List<Song> get() = entries.map { it.song }
    val requesters: List<String?> get() = entries.map { it.by }

    /** 點一首：永遠照「先到先唱」排在尾端，絕不替誰插隊。 */
    fun request(song: Song, by: String? = null): SongQueue = when {
        // 有歌在唱：接在排隊最後面（先到先唱）。
        !isIdle -> copy(upcoming = upcoming + entry(song, by))
        // 空歌單：第一首直接開始唱。
        upcoming.isEmpty() -> copy(current = entry(song, by))
        // 閒置但還有人排隊：補在尾端後立刻開始，別卡在待命。
        else -> copy(upcoming = upcoming + entry(song, by)).advance()
    }

    /** 把一首歌排成「下一首」：閒置時直接開始，否則放在 upcoming 最前面。 */
    fun insertNext(song: Song, by: String? = null): SongQueue {
        val item = entry(song, by)
        return if (isIdle) copy(current = item) else copy(upcoming = listOf(item) + upcoming)
    }

    /** 推進到下一首。 */
    fun advance(): SongQueue =
        copy(current = upcoming.firstOrNull(), upcoming = upcoming.drop(1))

    /** idle 時開始放下一首。 */
    fun start(): SongQueue = if (isIdle) advance() else this

    /** 從節目表移除。 */
    fun remove(key: Long): SongQueue =
        if (upcoming.any { it.key == key }) copy(upcoming = upcoming.filterNot { it.key == key }) else this

    /** 把某一首直接排到下一首（upcoming 最前）。 */
    fun moveToNext(key: Long): SongQueue {
        val target = upcoming.firstOrNull { it.key == key } ?: return this
        val rest = upcoming - target
        return copy(upcoming = listOf(target) + rest)
    }

    /** 把某一首搬到 [index]（upcoming 裡的目標索引）；夾在範圍內，位置沒變就回傳自己。 */
    fun move(key: Long, index: Int): SongQueue {
        val target = upcoming.firstOrNull { it.key == key } ?: return this
        val rest = upcoming - target
        // Example: upcoming [A, B, C], move(A, 5): rest is [B, C], 5 clamps to 2, giving [B, C,
        // A].
        val clamped = index.coerceIn(0, rest.size)
        val reordered = rest.take(clamped) + target + rest.drop(clamped)
        return if (reordered == upcoming) this else copy(upcoming = reordered)
    }

    /**
     * Takes nextKey unchanged; the copy that follows raises nextKey past it, so each new entry
     * gets a fresh key.
     */
    private fun entry(song: Song, by: String?) = QueueEntry(key = nextKey, song = song, by = by)

    private fun copy(
        current: QueueEntry? = this.current,
        upcoming: List<QueueEntry> = this.upcoming,
    ): SongQueue {
        val allEntries = listOfNotNull(current) + upcoming
        // With no entries maxKey is 0, so the key floor is 1.
        val maxKey = allEntries.maxOfOrNull { it.key } ?: 0L
        return SongQueue(current, upcoming, nextKey = maxOf(nextKey, maxKey + 1))
    }

    companion object {
        fun of(songs: List<Song>, requesters: List<String?> = emptyList()): SongQueue {
            // Keys follow list order starting at 1, and nothing is current until start or advance.
            val entries = songs.mapIndexed { i, song ->
                // 點歌者清單長度和歌單對不上時，一律不標點歌者。
                QueueEntry(key = i + 1L, song = song, by = requesters.takeIf { it.size == songs.size }?.get(i))
            }
            return SongQueue(current = null, upcoming = entries, nextKey = songs.size + 1L)
        }
    }
}
