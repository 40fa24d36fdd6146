package com.pelsatia.caroke.remote

/** Observable relay status (off/not configured/connecting/retrying/connected). */
sealed interface RemoteStatus {
    /** Remote feature is off. */
    data object Off : RemoteStatus

    /** Remote feature is not configured. */
    data object NotConfigured : RemoteStatus

    /** Connection in progress. */
    data object Connecting : RemoteStatus

    /** Connection lost; [reason] describes why. */
    data class Retrying(val reason: String) : RemoteStatus

    /** Paired and streaming. */
    data class Connected(val room: String, val joinUrl: String) : RemoteStatus
}
