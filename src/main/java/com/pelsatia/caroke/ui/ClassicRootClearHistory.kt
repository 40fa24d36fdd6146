/*
 * Adapts a QueueController's clearHistory into a named zero-argument callback.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.queue.QueueController

internal fun interface ClassicRootClearHistory : () -> Unit {
    override fun invoke()
}

/**
 * Each invocation calls clearHistory on the captured controller.
 */
internal fun ClassicRootClearHistory(
    controller: QueueController,
): ClassicRootClearHistory = ClassicRootClearHistory { controller.clearHistory() }
