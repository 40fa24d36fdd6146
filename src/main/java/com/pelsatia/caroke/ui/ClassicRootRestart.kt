/*
 * Adapts QueueController.restart into a named zero-argument callback type.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.queue.QueueController

internal fun interface ClassicRootRestart : () -> Unit {
    override fun invoke()
}

/**
 * Each call forwards to restart on the captured controller.
 */
internal fun ClassicRootRestart(
    controller: QueueController,
): ClassicRootRestart = ClassicRootRestart { controller.restart() }
