/*
 * Keeps the request queue as immutable SongQueue snapshots in a StateFlow. Every queue mutation
 * goes through update, which republishes state, plays or stops the engine when the current entry
 * changes, records history and persists songs and requesters. Vocal mode and key choices are
 * remembered per song id, saved through QueueStore and applied to the engine for the current song.
 * currentKey is the shift in effect now; it is reloaded from memory on each song change, or reset
 * to 0 when resetKeyEachSong returns true.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.KeyShift
import com.pelsatia.caroke.player.VocalMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Domain state machine for the shared request queue, vocal routing, key shifting, persistence, and history. */
class QueueController(
    private val engine: PlaybackEngine,
    private val store: QueueStore,
    private val resetKeyEachSong: () -> Boolean = { false },
    private val onQueued: (Song) -> Unit = {},
) {
    // Must be initialized before _state, because uiState reads memory and currentKey during
    // construction.
    private var memory = store.loadMemory()
    private var keys = store.loadKeys()
    private var currentKey = 0
    // The saved queue is restored without calling update, so the engine does not start the
    // restored current song here.
    private val _state = MutableStateFlow(uiState(SongQueue.of(store.loadSongs(), store.loadRequesters())))
    val state: StateFlow<QueueUiState> = _state.asStateFlow()
    private val _history = MutableStateFlow(store.loadHistory())
    val history: StateFlow<List<Song>> = _history.asStateFlow()

    // Always reads the latest snapshot, so after update it already returns the new queue.
    private val queue: SongQueue get() = _state.value.queue

    fun request(song: Song, by: String? = null): RequestResult {
        onQueued(song)           // notify before the queue mutates state
        val idle = queue.isIdle
        update(queue.request(song, by))
        // Started means the queue was idle and nothing is upcoming afterwards; otherwise Queued
        // reports the last upcoming entry's key, the upcoming count and whether the queue was
        // idle.
        return if (idle && queue.upcoming.isEmpty()) RequestResult.Started
               else RequestResult.Queued(queue.upcoming.last().key, queue.upcoming.size, idle)
    }

    fun insertNext(song: Song, by: String? = null) {
        onQueued(song)
        update(queue.insertNext(song, by))
    }

    fun start() = update(queue.start())
    fun skip() {
        // Does nothing while idle, so a stray end-of-song event cannot advance an empty queue.
        if (!queue.isIdle) update(queue.advance())
    }
    fun onSongEnded() = skip()
    /** Only reports paused while a song is current. */
    val paused: Boolean get() = !queue.isIdle && engine.paused

    fun remove(requestKey: Long) = update(queue.remove(requestKey))
    fun moveToNext(requestKey: Long) = update(queue.moveToNext(requestKey))
    fun move(requestKey: Long, upcomingIndex: Int) = update(queue.move(requestKey, upcomingIndex))
    fun removeHistory(songId: String) = saveHistory(SongHistory.remove(_history.value, songId))
    fun clearHistory() = saveHistory(emptyList())

    fun restart() { if (!queue.isIdle) engine.restart() }

    // Any mode other than ORIGINAL switches to ORIGINAL.
    fun toggleVocal() =
        setVocalMode(if (_state.value.vocalMode == VocalMode.ORIGINAL) VocalMode.ACCOMPANIMENT else VocalMode.ORIGINAL)

    /** Remembers the chosen vocal routing for the current song and applies it. */
    fun setVocalMode(mode: VocalMode) {
        val song = queue.current?.song ?: return
        memory = memory.remember(song.id, mode)
        store.saveMemory(memory)
        engine.setVocalMode(mode)
        _state.value = uiState(queue)
    }

    fun setKeyShift(semitones: Int) {
        val song = queue.current?.song ?: return
        // For example, shiftKey(1) at key 2 calls this with 3, which is then clamped; the engine
        // always receives the value, but it is stored per song only when resetting is off.
        currentKey = KeyShift.clamp(semitones)
        if (!resetKeyEachSong()) {
            keys = keys.remember(song.id, currentKey)
            store.saveKeys(keys)
        }
        engine.setKeyShift(currentKey)
        _state.value = uiState(queue)
    }

    fun shiftKey(delta: Int) = setKeyShift(currentKey + delta)

    fun handle(action: TransportAction) {
        when (action) {
            TransportAction.SKIP -> skip()
            TransportAction.RESTART -> restart()
            // PAUSE sets the engine flag even while idle, whereas PLAY and TOGGLE_PAUSE start the
            // queue when idle.
            TransportAction.PAUSE -> engine.paused = true
            TransportAction.PLAY -> if (queue.isIdle) start() else engine.paused = false
            TransportAction.TOGGLE_PAUSE -> if (queue.isIdle) start() else engine.paused = !engine.paused
        }
    }

    private fun update(next: SongQueue) {
        val previous = queue
        // currentKey is set before uiState and engine.play so both see the new song's key.
        if (next.current?.key != previous.current?.key) currentKey = next.current?.let { entry ->
            if (resetKeyEachSong()) 0 else keys.keyFor(entry.song.id)
        } ?: 0
        _state.value = uiState(next)
        // Entries are compared by key rather than song id, so a new entry of the same song still
        // replays and is recorded.
        if (next.current?.key != previous.current?.key) {
            val current = next.current
            if (current == null) engine.stop() else {
                val song = current.song
                engine.play(song, memory.modeFor(song.id), currentKey)
                saveHistory(SongHistory.record(_history.value, song))
            }
        }
        // Songs and requesters are written on every update, even when the queue did not change.
        store.saveSongs(next.songs)
        store.saveRequesters(next.requesters)
    }

    private fun saveHistory(next: List<Song>) {
        // Equal lists are skipped to avoid redundant emissions and writes.
        if (next == _history.value) return
        _history.value = next
        store.saveHistory(next)
    }

    // Falls back to VocalMemory.DEFAULT when no song is current.
    private fun uiState(queue: SongQueue) = QueueUiState(queue, queue.current?.let { memory.modeFor(it.song.id) } ?: VocalMemory.DEFAULT, currentKey)
}
