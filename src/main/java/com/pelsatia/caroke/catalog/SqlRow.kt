package com.pelsatia.caroke.catalog

/** One query result row, read by column index. */
interface SqlRow {
    /**
     * Columns are read by position, not by name.
     */
    fun int(index: Int): Int
    fun string(index: Int): String
}
