package com.pelsatia.caroke.catalog

/**
 * A source's resolved result: where to fetch the media and with which headers.
 */
data class PlayableMedia(
    val url: String,

    /** The headers needed to fetch [url]. */
    val headers: Map<String, String>,

    /** Original-vocal availability of the media. */
    val originalVocal: OriginalVocal,

    /** Id of the source that resolved this media. */
    val sourceId: String,
)
