package com.pelsatia.caroke.catalog

/** Song count for one [TitleLength] display-character bucket. */
data class TitleLengthGroup(val length: Int, val count: Int)
