package com.pelsatia.caroke.catalog

/** Filter for a singer search. */
data class SingerQuery(
    val region: SingerRegion? = null,
    val type: SingerType? = null,
    val text: String = "",
    val limit: Int = 500,
)
