/*
 * Builds a new catalog from the previous local database plus songs newly found in the API. run
 * crawls ranking and theme packages, then each top singer's first page of songs. Every call goes
 * through request, which throttles and retries. Each page is merged by collect into the shared
 * publishDates, seen and changedSongs collections. Old and new songs are then staged into the
 * store and committed in one replace.
 */
package com.pelsatia.caroke.catalog

/**
 * 增量同步：以上一版本機目錄為底，只抓封包清單與前 N 名歌手的曲目，
 * 把上一版沒有的歌併進新版目錄。
 *
 *  - @param previous 上一版目錄的唯讀連線。
 */
class IncrementalSync(
    private val api: IgebaApi,
    private val store: SongStore,
    private val previous: SqlDatabase,
    private val fetchPackage: (type: Int, number: String, page: Int, pageSize: Int) -> IgebaApi.Page =
        api::packageSongs,
    private val topSingers: Int = 300,
    private val singerPageSize: Int = 100,
    private val pageSize: Int = 1000,
    private val pauseMs: Long = 300,
    private val retries: Int = 2,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) {
    data class Result(val count: Int, val added: Int, val publishDates: Map<String, String>)

    // cancelled is checked only before each package or singer, so pages of a package already
    // started still finish; cancelling throws CatalogException rather than returning a partial
    // Result.
    fun run(cancelled: () -> Boolean = { false }): Result {
        // 上一版曲目（整批沿用）
        val previousSongs = previous.query(
            "SELECT $COLUMNS FROM songs ORDER BY sort_no", emptyList(),
        ) { r ->
            CatalogSong(r.string(0), r.string(1), r.string(2), r.string(3), r.string(4), r.int(5), r.int(6))
        }
        if (previousSongs.isEmpty()) throw CatalogException("上一版目錄沒有曲目，無法增量更新")

        val publishDates = HashMap<String, String>()
        // Any exception while reading song_info is swallowed, so publish dates then come only from
        // fetched pages.
        runCatching {
            previous.query("SELECT number, publish_date FROM song_info", emptyList()) { r ->
                r.string(0) to r.string(1)
            }
        }.getOrNull()?.let { publishDates.putAll(it) }

        val seen = HashSet<String>(previousSongs.map { it.number }) // 重複判定（抓到上一版有的歌就丟）
        val changedSongs = LinkedHashMap<String, CatalogSong>()

        // Step 1：type 4 與 type 3 的封包清單（依 type + 編號去重），逐一抓完所有分頁。
        val chartRefs = pageAll { api.packages(BrowseStore.RANK, it, pageSize) } +
            pageAll { api.packages(BrowseStore.THEME, it, pageSize) }
        val seenRefs = HashSet<Pair<Int, String>>()
        // seenRefs.add returns false for a repeat, so a package with the same type and number in
        // both listings is fetched only once.
        for (ref in chartRefs.filter { seenRefs.add(it.type to it.number) }) {
            if (cancelled()) throw CatalogException("同步已取消")
            val first = request { fetchPackage(ref.type, ref.number, 1, pageSize) }
            collect(publishDates, seen, changedSongs, first)
            // When pageCount is 1 or less, the range 2..pageCount is empty and only the first page
            // is used.
            for (page in 2..first.pageCount) {
                collect(publishDates, seen, changedSongs, request { fetchPackage(ref.type, ref.number, page, pageSize) })
            }
        }

        // Step 2：各歌手前 N 名
        val singers = request { api.singers(page = 1, pageSize = topSingers) }.items.take(topSingers)
        for (singer in singers) {
            if (cancelled()) throw CatalogException("同步已取消")
            collect(publishDates, seen, changedSongs,
                request { api.packageSongs(SINGER, singer.number, 1, singerPageSize) })
        }

        // 上一版 ＋ 本次新抓 → 新版 db
        store.beginReplace()
        store.stage(previousSongs, firstSortNo = 0) // 上一版原樣沿用
        // Added songs get sort numbers right after the old ones; with 500 previous songs, the
        // first added song gets sort_no 500.
        store.stage(changedSongs.values.toList(), firstSortNo = previousSongs.size)
        store.commitReplace(
            mapOf(
                CatalogSync.META_SYNCED_AT to System.currentTimeMillis().toString(),
                META_MODE to MODE_INCREMENTAL,
            ),
        )
        // The count is read back from the store after the commit, while added counts only distinct
        // numbers that were absent from the previous catalog.
        return Result(store.count(), changedSongs.size, publishDates)
    }

    /** 一頁資料併入：發行日只補還沒有的、曲目只收上一版沒有的（重複丟）。 */
    private fun collect(
        publishDates: HashMap<String, String>,
        seen: HashSet<String>,
        changedSongs: LinkedHashMap<String, CatalogSong>,
        page: IgebaApi.Page,
    ) {
        // Existing dates win, so a date from the previous database or an earlier page is never
        // overwritten.
        publishDates.putAll(page.publishDates.filterKeys { it !in publishDates })
        for (song in page.songs) {
            if (song.number in seen) continue
            // putIfAbsent keeps the first copy of a song found in several packages, and
            // LinkedHashMap keeps discovery order for the sort numbers.
            changedSongs.putIfAbsent(song.number, song)
        }
    }

    private fun <T> pageAll(block: (page: Int) -> IgebaApi.Paged<T>): List<T> {
        val first = request { block(1) }
        val out = first.items.toMutableList()
        for (page in 2..first.pageCount) out += request { block(page) }.items
        return out
    }

    /** 節流 + 有限重試（線性退避）；CatalogSync.isBlocked 判定為封鎖時不重試。 */
    private fun <T> request(block: () -> T): T {
        var attempts = 0
        while (true) {
            sleep(pauseMs)
            try {
                return block()
            } catch (e: CatalogException) {
                // With retries = 2, a block runs at most three times, waiting 2000 ms and then
                // 4000 ms after failures, on top of pauseMs before each try; other exception types
                // propagate at once.
                if (attempts >= retries || CatalogSync.isBlocked(e)) throw e
                attempts++
                sleep(2000L * attempts)
            }
        }
    }

    companion object {
        const val META_MODE = "sync_mode"
        const val MODE_INCREMENTAL = "incremental"

        private const val SINGER = 1
        private const val COLUMNS = "number, name, singer, language, file_name, voice_channel, duration"
    }
}
