package com.pelsatia.caroke.catalog

/**
 * Minimal engine-neutral SQL surface the catalog code needs. Each platform adapts its
 * native SQL driver to this.
 */
interface SqlDatabase {
    fun execute(sql: String, args: List<Any?> = emptyList())
    fun executeMany(sql: String, rows: List<List<Any?>>)
    /**
     * read is called once per result row, and each call yields one list element.
     */
    fun <T> query(sql: String, args: List<Any?>, read: (SqlRow) -> T): List<T>
    fun <T> transaction(block: () -> T): T
}
