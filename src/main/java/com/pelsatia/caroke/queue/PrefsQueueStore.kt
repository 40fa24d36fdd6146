/*
 * Implements QueueStore over a private SharedPreferences file named "queue". Each part of the
 * queue state (songs, vocal memory, history, keys and requesters) is stored as one string under
 * its own key. QueueCodec does all encoding and decoding. Each save rewrites just its key using
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.pelsatia.caroke.queue

import android.content.Context
import com.pelsatia.caroke.catalog.Song

/** Persists the queue in SharedPreferences for quick local resume. */
class PrefsQueueStore(context: Context) : QueueStore {
    private val prefs = context.getSharedPreferences("queue", Context.MODE_PRIVATE)

    /**
     * A missing key reaches the codec as null, so how an absent value is treated depends on
     * QueueCodec.
     */
    override fun loadSongs() = QueueCodec.decodeSongs(prefs.getString(KEY_SONGS, null))

    override fun loadMemory() = QueueCodec.decodeMemory(prefs.getString(KEY_MEMORY, null))

    override fun saveSongs(songs: List<Song>) {
        prefs.edit().putString(KEY_SONGS, QueueCodec.encodeSongs(songs)).apply()
    }

    override fun saveMemory(memory: VocalMemory) {
        prefs.edit().putString(KEY_MEMORY, QueueCodec.encodeMemory(memory)).apply()
    }

    /**
     * History uses the same song codec as the queue and differs only in its key.
     */
    override fun loadHistory() = QueueCodec.decodeSongs(prefs.getString(KEY_HISTORY, null))

    override fun saveHistory(songs: List<Song>) {
        prefs.edit().putString(KEY_HISTORY, QueueCodec.encodeSongs(songs)).apply()
    }

    override fun loadKeys() = QueueCodec.decodeKeys(prefs.getString(KEY_KEYS, null))

    override fun saveKeys(keys: KeyMemory) {
        prefs.edit().putString(KEY_KEYS, QueueCodec.encodeKeys(keys)).apply()
    }

    override fun loadRequesters() =
        QueueCodec.decodeRequesters(prefs.getString(KEY_REQUESTERS, null))

    override fun saveRequesters(requesters: List<String?>) {
        prefs.edit().putString(KEY_REQUESTERS, QueueCodec.encodeRequesters(requesters)).apply()
    }

    /**
     * These strings are the stored key names. Renaming one leaves earlier saved data under the old
     * name, where loads no longer find it.
     */
    private companion object {
        const val KEY_SONGS = "songs"
        const val KEY_MEMORY = "vocal"
        const val KEY_HISTORY = "history"
        const val KEY_KEYS = "key"
        const val KEY_REQUESTERS = "requesters"
    }
}
