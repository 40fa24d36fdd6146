/*
 * Looks up the catalog mirror status for the song in the current queue entry.
 */
package com.pelsatia.caroke.ui

import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.MirrorClient
import com.pelsatia.caroke.queue.QueueEntry

/**
 * Suspends while the repository resolves the status, and the result may be null.
 */
internal suspend inline fun ClassicRootMirrorStatus(
    catalog: CatalogRepository,
    current: QueueEntry,
): MirrorClient.Status? = catalog.mirrorStatus(current.song.id)
