package com.pelsatia.caroke.ui.ktv

import com.pelsatia.caroke.queue.QueueEntry

/**
 * One row of a queue list: the entry and an optional position number.
 */
private data class QueueRow(val number: Int?, val entry: QueueEntry)
