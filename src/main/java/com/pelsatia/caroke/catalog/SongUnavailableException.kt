package com.pelsatia.caroke.catalog

/** A catalog song is not currently available. */
open class SongUnavailableException(message: String) : CatalogException(message)
