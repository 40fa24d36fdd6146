package com.pelsatia.caroke.catalog

/**
 * Raised when the NAS lacks the song and no home service is configured.
 */
class ServiceNotConfiguredException : SongUnavailableException(
    "NAS 沒有這首歌，且未設定家裡的服務",
)
