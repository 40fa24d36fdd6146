/*
 * Storage contract that the controller loads from once at construction and writes to after
 * changes. Requester, key and history methods default to storing nothing.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

/** Persistence port for queue state. */
interface QueueStore {
    fun loadSongs(): List<Song>
    fun saveSongs(songs: List<Song>)
    fun loadRequesters(): List<String?> = emptyList()
    fun saveRequesters(requesters: List<String?>) {}
    fun loadMemory(): VocalMemory
    fun saveMemory(memory: VocalMemory)
    fun loadKeys(): KeyMemory = KeyMemory()
    fun saveKeys(keys: KeyMemory) {}
    fun loadHistory(): List<Song> = emptyList()
    fun saveHistory(songs: List<Song>) {}
}
