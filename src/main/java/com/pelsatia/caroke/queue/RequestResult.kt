/*
 * Request outcome: queued with key and position, or started right away.
 */
package com.pelsatia.caroke.queue

sealed interface RequestResult {
    data class Queued(val key: Long, val position: Int, val startedQueue: Boolean = false) : RequestResult
    data object Started : RequestResult
}
