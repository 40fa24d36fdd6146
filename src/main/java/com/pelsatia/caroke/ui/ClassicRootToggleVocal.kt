/*
 * Adapts QueueController.toggleVocal into a named zero-argument callback type.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.queue.QueueController

internal fun interface ClassicRootToggleVocal : () -> Unit {
    override fun invoke()
}

/**
 * Each invocation forwards one toggleVocal call to the captured controller.
 */
internal fun ClassicRootToggleVocal(
    controller: QueueController,
): ClassicRootToggleVocal = ClassicRootToggleVocal { controller.toggleVocal() }
