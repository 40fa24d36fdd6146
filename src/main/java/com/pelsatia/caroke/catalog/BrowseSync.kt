package com.pelsatia.caroke.catalog

import java.util.Calendar

/**
 * Assembles the precomputed browse index: fetches the full singer directory,
 * the themed + hot-rank playlists (with their song numbers), derives the
 * singer→song cross index from local song metadata, keeps per-song publish
 * dates, and hands everything to [BrowseStore] for a replace.
 *
 * The song catalog it cross-references must already be synced, because the
 * singer→song index is derived from the local `songs` table rather than by
 * walking every singer's member songs.
 */
class BrowseSync(
    private val api: IgebaApi,
    private val store: BrowseStore,
    private val db: SqlDatabase,
    private val pageSize: Int = 1000,
    private val retries: Int = 3,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    /** Today's year, injectable so the publish-date sanity check is testable. */
    private val currentYear: Int = Calendar.getInstance()
        .get(Calendar.YEAR),
) {
    data class Result(
        val singers: Int,
        val themes: Int,
        val ranks: Int,
        val playlistSongs: Int,
        val singerSongs: Int,
        val publishDates: Int,
        /** singerNumber → pictureUrl, only for singers that have one. */
        val singerImages: Map<String, String>,
    )

    fun run(publishDates: Map<String, String>, leadingRanks: List<BrowsePlaylist> = emptyList()): Result {
        val existing = db.query("SELECT number, singer FROM songs", emptyList()) { it.string(0) to it.string(1) }
        val allNumbers = existing.mapTo(HashSet()) { it.first }

        // --- Singer directory + name→number map ---
        val singersRaw = pageAll { p -> api.singers(page = p, pageSize = pageSize) }.distinctBy { it.number }
        val nameToNumber = HashMap<String, String>()
        /**
         * When two directory entries share a name, the first one fetched keeps the name.
         */
        for (s in singersRaw) nameToNumber.putIfAbsent(s.name, s.number)

        // --- singerNumber → song counts, derived locally from the synced catalog ---
        // The whole `singer` field and each of its separator-split parts are matched
        // against the directory names.
        val singerSongCount = HashMap<String, Int>()
        val singerSongLinks = LinkedHashSet<Pair<String, String>>() // (singerNumber, songNumber)
        for ((songNumber, singerField) in existing) {
            // The whole field is tried as well as its split parts, so a name that contains a
            // separator still matches. distinct() stops a single-name field from matching twice.
            val tokens = (listOf(singerField) + singerField.split(SEPARATORS))
                .map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            for (token in tokens) {
                val number = nameToNumber[token] ?: continue
                // The set keeps one link per singer and song pair, even if the name appears in
                // several tokens.
                singerSongLinks += number to songNumber
            }
        }
        /**
         * Counts come from the deduplicated links, so each song adds at most 1 to a singer's
         * count.
         */
        for ((singerNumber, _) in singerSongLinks) singerSongCount[singerNumber] = (singerSongCount[singerNumber] ?: 0) + 1

        // --- Playlists with their song numbers ---
        // The leading ranks are retyped to hot rank (4) and take the first order slots
        // of that type; the fetched hot-rank packages are numbered after them.
        val allPackages = pageAll { p -> api.packages(type = BrowseStore.THEME, page = p, pageSize = pageSize) } +
            pageAll { p -> api.packages(type = BrowseStore.RANK, page = p, pageSize = pageSize) }
        /**
         * Hot-rank numbering starts after the leading ranks, which hold orders 0 until size minus
         * 1. Theme packages have no entry and start at 0 through the fallback below.
         */
        val typeOrder = HashMap<Int, Int>(); typeOrder[BrowseStore.RANK] = leadingRanks.size
        val curated = leadingRanks
            .mapIndexed { i, p -> p.copy(packageType = BrowseStore.RANK, sortNo = i) }
        /**
         * The same package number under both types stays as two playlists.
         */
        val playlists = allPackages.distinctBy { it.type to it.number }
            .map { pkg ->
                val songNumbers = pageAll { p ->
                    val res = api.packageSongs(pkg.type, pkg.number, page = p, pageSize = pageSize)
                    IgebaApi.Paged(res.songs.map { it.number }, res.pageCount)
                }.filter { it in allNumbers }.distinct()
                val order = typeOrder[pkg.type] ?: 0
                typeOrder[pkg.type] = order + 1
                BrowsePlaylist(pkg.type, pkg.number, pkg.name, pkg.description, pkg.tags, order, songNumbers)
            } + curated

        // --- Publish dates for locally-known songs, date sanity-validated ---
        val validDates = publishDates.filterKeys { it in allNumbers }.mapNotNull { (n, d) ->
            validDate(d)?.let { n to it }
        }.toMap()

        /**
         * The index follows directory fetch order after duplicates by number are removed.
         */
        val singers = singersRaw.mapIndexed { i, s ->
            val (region, type) = BrowseStore.classify(s.mark)
            BrowseSinger(s.number, s.name, s.otherName, region, type, i, singerSongCount[s.number] ?: 0, s.picture.isNotEmpty())
        }
        store.replace(
            BrowseData(singers, singerSongLinks.toList(), playlists, validDates),
        )
        return Result(
            singersRaw.size,
            playlists.count { it.packageType == BrowseStore.THEME },
            playlists.count { it.packageType == BrowseStore.RANK },
            playlists.sumOf { it.songs.size },
            singerSongLinks.size,
            validDates.size,
            singersRaw.filter { it.picture.isNotEmpty() }.associate { it.number to it.picture },
        )
    }

    /** Keeps only a sane `YYYY-MM-DD` (year from 1950 up to next year, month 1–12,
     *  day 1–31); a bad date is dropped rather than displayed as misinformation. */
    fun validDate(value: String): String? {
        val m = DATE.matchEntire(value.trim()) ?: return null
        val (year, month, day) = m.destructured.toList().map { it.toInt() }
        if (year !in 1950..(currentYear + 1) || month !in 1..12 || day !in 1..31) return null
        // The result is the trimmed input, so the validated text is exactly what is stored.
        return m.value
    }

    private fun <T> pageAll(request: (Int) -> IgebaApi.Paged<T>): List<T> {
        val first = withRetry { request(1) }
        val all = first.items.toMutableList()
        // The range is empty when pageCount is 1 or less, so only the first page is used.
        for (p in 2..first.pageCount) all += withRetry { request(p) }.items
        return all
    }

    private fun <T> withRetry(block: () -> T): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: CatalogException) {
                if (attempt >= retries) throw e
                // The waits are 2 s, 4 s, then 6 s, for up to retries + 1 attempts. Other
                // exception types are not retried.
                sleep(2_000L * ++attempt)
            }
        }
    }

    private companion object {
        // Splits a multi-singer field on slash, ideographic comma, and
        // half/full-width ampersand and comma.
        val SEPARATORS = Regex("[/、&＆,，]+")
        val DATE = Regex("(\\d{4})-(\\d{2})-(\\d{2})")
    }
}
