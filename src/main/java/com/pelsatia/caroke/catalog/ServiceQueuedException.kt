package com.pelsatia.caroke.catalog

// The home service answered 503 with {state:"queued", ahead}: it queued the download.
// [ahead] is the reported queue position, zero when absent.
class ServiceQueuedException(val ahead: Int, message: String) : SongUnavailableException(message)
