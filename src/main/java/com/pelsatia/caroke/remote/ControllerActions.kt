/*
 * Implements RemoteActions by delegating each queue and transport operation to a QueueController.
 * The current entry, upcoming list, vocal mode and key shift are read from the controller's state
 * value on every access, never cached here. Song lookup and volume go through the two supplied
 * functions rather than the controller.
 */
package com.pelsatia.caroke.remote

import com.pelsatia.caroke.catalog.Song
import com.pelsatia.caroke.player.VocalMode
import com.pelsatia.caroke.queue.QueueController
import com.pelsatia.caroke.queue.QueueEntry
import com.pelsatia.caroke.queue.RequestResult
import com.pelsatia.caroke.queue.TransportAction

/**
 * Adapts the app's [QueueController] to [RemoteActions]. Lookup and volume are supplied
 * as functions.
 */
class ControllerActions(
    private val controller: QueueController,
    private val lookup: suspend (number: String) -> Song?,
    private val volume: (percent: Int) -> Unit,
) : RemoteActions {
    override suspend fun findSong(number: String): Song? = lookup(number)

    override val current: QueueEntry?
        get() = controller.state.value.queue.current

    override val upcoming: List<QueueEntry>
        get() = controller.state.value.queue.upcoming

    override val vocalMode: VocalMode
        get() = controller.state.value.vocalMode

    /**
     * Reads come from the controller's state, while writes go through setKeyShift, so this setter
     * never changes that state directly.
     */
    override var keyShift: Int
        get() = controller.state.value.keyShift
        set(value) = controller.setKeyShift(value)

    override fun request(song: Song, by: String?): RequestResult = controller.request(song, by)

    override fun insertNext(song: Song, by: String?) = controller.insertNext(song, by)

    override fun remove(key: Long) = controller.remove(key)

    override fun moveToNext(key: Long) = controller.moveToNext(key)

    override fun move(key: Long, index: Int) = controller.move(key, index)

    override fun pause() = controller.handle(TransportAction.PAUSE)

    /**
     * Resume is sent to the controller as the PLAY transport action.
     */
    override fun resume() = controller.handle(TransportAction.PLAY)

    override fun skip() = controller.skip()

    override fun restart() = controller.restart()

    override fun setVocal(mode: VocalMode) = controller.setVocalMode(mode)

    /**
     * Volume is not part of the controller's state and is passed straight to the supplied
     * function.
     */
    override fun setVolume(percent: Int) = volume(percent)
}
