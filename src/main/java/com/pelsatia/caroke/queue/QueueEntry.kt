/*
 * A queued song paired with its entry key and optional requester name.
 */
package com.pelsatia.caroke.queue

import com.pelsatia.caroke.catalog.Song

data class QueueEntry(val key: Long, val song: Song, val by: String? = null)
