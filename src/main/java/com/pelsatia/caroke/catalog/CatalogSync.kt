/*
 * Copies the remote song list into the store, page by page, and swaps it in only if enough songs
 * arrived. run opens a replace, reads page one to learn the page and record counts, stages each
 * page, then commits with metadata. fetch retries a failed page with growing pauses.
 */
package com.pelsatia.caroke.catalog

/**
 * Builds a copy of the catalog in a local [SongStore] by walking the paged
 * song list.
 */
class CatalogSync(
    private val api: IgebaApi,
    private val store: SongStore,
    private val pageSize: Int = 1_000,
    private val retries: Int = 2,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    fun run(
        cancelled: () -> Boolean = { false },
        onPage: (IgebaApi.Page) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): Int {
        store.beginReplace()
        val first = fetch(1)
        // A page count of zero becomes 1, so the loop range 2..1 is empty.
        val pages = maxOf(first.pageCount, 1)
        store.stage(first.songs, firstSortNo = 0)
        onPage(first)
        onProgress(1, pages)

        for (page in 2..pages) {
            // Cancellation is checked only before pages two onward.
            if (cancelled()) throw CatalogException("同步已取消")
            val p = fetch(page)
            // Page 3 with a page size of 1000 starts at sort number 2000.
            store.stage(p.songs, firstSortNo = (page - 1) * pageSize)
            onPage(p)
            onProgress(page, pages)
        }

        // Refuse to swap in a catalog that came back materially short — never
        // replace a good catalog with a failed pull.
        val staged = store.stagedCount()
        // With 10000 remote records, at least 9500 must be staged.
        if (staged == 0 || staged < first.recordCount * MIN_RATIO) {
            throw CatalogException("曲目不完整（$staged / ${first.recordCount}），保留原本的資料")
        }
        store.commitReplace(
            mapOf(META_REMOTE_COUNT to first.recordCount.toString(), META_SYNCED_AT to System.currentTimeMillis().toString()),
        )
        return staged
    }

    private fun fetch(page: Int): IgebaApi.Page {
        var attempt = 0
        while (true) {
            try {
                return api.songs(page, pageSize)
            } catch (e: CatalogException) {
                // With two retries, fetch makes up to three calls, pausing 2 s and then 4 s.
                if (attempt >= retries) throw e
                attempt++
                sleep(2_000L * attempt)
            }
        }
    }

    companion object {
        const val META_REMOTE_COUNT = "remote_count"
        const val META_SYNCED_AT = "synced_at"
        private const val MIN_RATIO = 0.95
    }
}
