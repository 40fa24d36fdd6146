/*
 * Holds the remote UI's observable state. Marquee calls go through a MarqueeQueue and then publish
 * its current item, fx bursts form a capped list tagged with ids, and toasts are one-shot events.
 */
package com.pelsatia.caroke.remote

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bundle of StateFlows for the remote UI: connection status, connected phones, prefs,
 * the current marquee item, active fx bursts and one-shot TV toasts.
 */
class RemoteUiState(prefs: RemotePrefs = RemotePrefs()) {

    val status = MutableStateFlow<RemoteStatus>(RemoteStatus.Off)
    val phones = MutableStateFlow<List<RemotePhone>>(emptyList())
    val prefs = MutableStateFlow(prefs)

    private val queue = MarqueeQueue()
    private val _marquee = MutableStateFlow<MarqueeItem?>(null)
    val marquee: StateFlow<MarqueeItem?> = _marquee.asStateFlow()

    private val _fx = MutableStateFlow<List<FxBurst>>(emptyList())
    val fx: StateFlow<List<FxBurst>> = _fx.asStateFlow()
    private var fxSerial = 0L
    companion object { const val MAX_FX = 3 }

    private val _tvToasts = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val tvToasts: SharedFlow<String> = _tvToasts.asSharedFlow()

    /**
     * Returns the queue's verdict, but republishes the queue's head either way.
     */
    fun offerMarquee(text: String, style: MarqueeStyle, from: RemotePhone?): Boolean {
        val ok = queue.offer(text, style, from)
        _marquee.value = queue.current
        return ok
    }

    fun marqueeDone(id: Long) {
        queue.done(id)
        _marquee.value = queue.current
    }

    fun clearMarquee() {
        queue.clear()
        _marquee.value = null
    }

    // Keeps only the most recent MAX_FX bursts.
    fun addFx(kind: FxKind, from: RemotePhone?) {
        // Pre-increment gives ids starting at 1, so fxDone removes exactly one burst; after bursts
        // 1, 2 and 3, adding a fourth leaves 2, 3 and 4.
        _fx.value = (_fx.value + FxBurst(++fxSerial, kind, from)).takeLast(MAX_FX)
    }

    fun fxDone(id: Long) {
        _fx.value = _fx.value.filterNot { it.id == id }
    }

    fun tvToast(text: String) {
        // tryEmit never suspends: a toast is dropped once eight are waiting for a slow collector,
        // and it is not replayed to collectors that subscribe later.
        _tvToasts.tryEmit(text)
    }
}
