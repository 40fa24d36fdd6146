package com.pelsatia.caroke.ui

import com.pelsatia.caroke.queue.QueueController

internal fun interface ClassicRootClearHistoryConfirm : () -> Unit {
    override fun invoke()
}

/**
 * Calls the same clearHistory as ClassicRootClearHistory; no prompt is shown here.
 */
internal fun ClassicRootClearHistoryConfirm(
    controller: QueueController,
): ClassicRootClearHistoryConfirm = ClassicRootClearHistoryConfirm { controller.clearHistory() }
