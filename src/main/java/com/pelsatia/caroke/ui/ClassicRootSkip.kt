/*
 * Adapts QueueController.skip into a named zero-argument callback type.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.queue.QueueController

internal fun interface ClassicRootSkip : () -> Unit {
    override fun invoke()
}

/**
 * Each call forwards to skip on the captured controller.
 */
internal fun ClassicRootSkip(
    controller: QueueController,
): ClassicRootSkip = ClassicRootSkip { controller.skip() }
