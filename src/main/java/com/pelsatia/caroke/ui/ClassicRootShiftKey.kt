/*
 * Adapts QueueController.shiftKey into a named callback that takes a semitone count.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.queue.QueueController

internal fun interface ClassicRootShiftKey : (Int) -> Unit {
    override fun invoke(semitones: Int)
}

/**
 * The semitone argument is forwarded unchanged, with no range check here.
 */
internal fun ClassicRootShiftKey(
    controller: QueueController,
): ClassicRootShiftKey = ClassicRootShiftKey { semitones -> controller.shiftKey(semitones) }
