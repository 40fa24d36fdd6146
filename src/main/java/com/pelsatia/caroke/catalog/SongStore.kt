/*
 * SongStore keeps a song catalog in SQLite. A songs table holds a precomputed search_key and
 * initials for each song, a meta table holds key/value version stamps, added_songs records
 * recently new numbers, an optional available_songs table acts as a whitelist, and song_titles is
 * built on demand with each title's character count. Replacing the catalog always goes through
 * songs_staging: call beginReplace, then either stage batches and commitReplace, or call
 * importFrom; either way staging is renamed to songs inside one transaction. Every read query adds
 * the whitelist filter while available_songs exists. createSchema must run first, because it
 * creates meta and added_songs and recomputes initials when INITIALS_VERSION changes.
 */
package com.pelsatia.caroke.catalog

import com.pelsatia.caroke.zh.ZhConverter

/** 曲目目錄：SQLite 上的歌曲查詢、匯入與新歌紀錄。 */
class SongStore(
    private val db: SqlDatabase,
    private val zh: ZhConverter,
    private val pinyin: PinyinInitials,
    private val zhuyin: PinyinInitials = PinyinInitials.zhuyinFromClasspath(),
) {
    fun createSchema() {
        db.execute(songsTable(SONGS))
        db.execute("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execute(
            "CREATE TABLE IF NOT EXISTS $ADDED(number TEXT PRIMARY KEY, added_at INTEGER NOT NULL) WITHOUT ROWID",
        )
        createIndexes()
        // 首字母規則改版時，重算既有曲目的 initials。
        if (meta(META_INITIALS) != INITIALS_VERSION && count() > 0) {
            // The refresh and the version stamp share one transaction, so a failed refresh leaves
            // the old stamp in place and the next createSchema retries.
            db.transaction {
                refreshInitials(SONGS)
                commitInitialsVersion()
            }
        }
    }

    /**
     * COUNT(*) always yields exactly one row, so first() never meets an empty result.
     */
    fun count(): Int = db.query("SELECT COUNT(*) FROM $SONGS", emptyList()) { it.int(0) }.first()

    /** 設定/清除可點歌清單。給 numbers 視為完整清單快照，即使為空也限制目錄；null 代表尚無限制。 */
    fun setAvailable(numbers: List<String>?, version: String? = null) {
        // A restriction is signalled by the table existing, not by the meta row. An empty list
        // therefore still creates the table, and the catalog becomes restricted with nothing
        // available. INSERT OR IGNORE drops duplicate numbers, and a null version is stored as an
        // empty string.
        db.transaction {
            db.execute("DROP TABLE IF EXISTS $AVAILABLE")
            db.execute("DELETE FROM meta WHERE key = ?", listOf(META_AVAILABLE))
            if (numbers != null) {
                db.execute("CREATE TABLE $AVAILABLE(number TEXT PRIMARY KEY) WITHOUT ROWID")
                db.executeMany("INSERT OR IGNORE INTO $AVAILABLE(number) VALUES (?)", numbers.map { listOf(it) })
                putMeta(META_AVAILABLE, version ?: "")
            }
        }
    }

    fun restricted(): Boolean = isRestricted(db)

    /**
     * Returns null when the catalog is unrestricted, and also when the catalog is restricted but
     * the meta row is missing.
     */
    fun availableVersion(): String? = if (restricted()) meta(META_AVAILABLE) else null

    /**
     * Only counts catalog songs whose number is on the whitelist, so whitelist numbers that are
     * absent from songs are not counted.
     */
    fun availableCount(): Int? =
        if (!restricted()) null
        else db.query("SELECT COUNT(*) FROM $SONGS WHERE ${availableFilter("number")}", emptyList()) { it.int(0) }.first()

    fun languages(): List<String> {
        val scope = if (restricted()) " AND ${availableFilter("number")}" else ""
        // Empty languages are skipped, and the results are ordered with the language that has the
        // most songs first.
        return db.query(
            "SELECT language FROM $SONGS WHERE language != ''$scope GROUP BY language ORDER BY COUNT(*) DESC",
            emptyList(),
        ) { it.string(0) }
    }

    fun meta(key: String): String? =
        db.query("SELECT value FROM meta WHERE key = ?", listOf(key)) { it.string(0) }.firstOrNull()

    fun putMeta(key: String, value: String) {
        db.execute("INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)", listOf(key, value))
    }

    fun song(number: String): CatalogSong? =
        db.query(
            "SELECT $COLUMNS FROM $SONGS WHERE number = ?",
            listOf(number),
        ) { row -> readSong(row) }.firstOrNull()

    fun search(query: SongQuery): List<CatalogSong> {
        // Each whitespace-separated word is normalized exactly as searchKey normalizes stored
        // rows, so the LIKE comparisons match like with like.
        val words = query.text.trim().split(WHITESPACE).filter { it.isNotEmpty() }
            .map { zh.searchKey(it).lowercase() }
        // 第一個詞含注音符號時，改以注音首字排序
        val firstInitial = words.firstOrNull()?.takeIf { it.any { ch -> ch in ZHUYIN } }

        val conditions = mutableListOf<String>()
        val args = mutableListOf<Any?>()
        // Words are ANDed, and each one must appear as a substring of search_key or initials; for
        // example, "ab cd" adds two conditions and four bound arguments.
        words.forEach { word ->
            conditions += "(search_key LIKE ? ESCAPE '\\' OR initials LIKE ? ESCAPE '\\')"
            val like = "%${escapeLike(word)}%"
            args += like
            args += like
        }
        query.language?.let {
            conditions += "language = ?"
            args += it
        }
        query.titleLength?.let { length ->
            ensureTitles()
            // Lengths at or above TitleLength.LONG match with >=, which makes the longest bucket
            // open-ended; smaller lengths must match exactly.
            conditions += if (length >= TitleLength.LONG) {
                "number IN (SELECT number FROM $TITLES WHERE chars >= ?)"
            } else {
                "number IN (SELECT number FROM $TITLES WHERE chars = ?)"
            }
            args += TitleLength.group(length)
        }
        if (restricted()) conditions += availableFilter("number")

        // The rank arguments are appended after the WHERE arguments because the CASE placeholders
        // come after WHERE in the SQL text, and bound values are consumed in textual order.
        val rank = if (firstInitial != null) {
            val like = escapeLike(firstInitial)
            // Initials are treated as '|'-separated segments: rank 0 when a segment equals the
            // word, rank 2 when a later segment starts with it, and 3 otherwise.
            args += "%|$like|%"
            args += "%|$like%"
            "CASE WHEN '|' || initials || '|' LIKE ? ESCAPE '\\' THEN 0 " +
                "WHEN '|' || initials LIKE ? ESCAPE '\\' THEN 2 ELSE 3 END, "
        } else {
            // With no words the rank is empty, so results are ordered only by title length and
            // then sort_no.
            words.firstOrNull()?.let { first ->
                val like = escapeLike(first)
                // Because search_key is name, tab, singer, the pattern "word\t%" matches only a
                // title equal to the word; that gives rank 0, as does an equal first initials
                // segment. A title prefix gives rank 1, and an initials prefix gives rank 2.
                args += "$like\t%"
                args += "$like|%"
                args += "$like%"
                args += "$like%"
                "CASE WHEN search_key LIKE ? ESCAPE '\\' OR initials || '|' LIKE ? ESCAPE '\\' THEN 0 " +
                    "WHEN search_key LIKE ? ESCAPE '\\' THEN 1 " +
                    "WHEN initials LIKE ? ESCAPE '\\' THEN 2 ELSE 3 END, "
            }.orEmpty()
        }

        val sql = buildString {
            append("SELECT $COLUMNS FROM $SONGS")
            if (conditions.isNotEmpty()) {
                append(" WHERE ")
                append(conditions.joinToString(" AND "))
            }
            append(" ORDER BY ").append(rank).append("length(name), sort_no")
            // The limit is clamped, so 0 becomes 1 and 5000 becomes 1000.
            append(" LIMIT ").append(query.limit.coerceIn(1, 1000))
        }
        return db.query(sql, args) { row -> readSong(row) }
    }

    fun titleLengths(): List<TitleLengthGroup> {
        ensureTitles()
        val scope = if (restricted()) " WHERE ${availableFilter("number")}" else ""
        val rows = db.query(
            "SELECT chars, COUNT(*) FROM $TITLES$scope GROUP BY chars",
            emptyList(),
        ) { row -> row.int(0) to row.int(1) }
        // Raw character counts are merged into TitleLength.group buckets and their counts are
        // summed. The sort puts length 0 last because false orders before true, and the other
        // lengths ascend.
        return rows
            .groupBy({ TitleLength.group(it.first) }, { it.second })
            .map { (length, counts) -> TitleLengthGroup(length, counts.sum()) }
            .sortedWith(compareBy({ it.length == 0 }, { it.length }))
    }

    private fun ensureTitles() {
        // The table is rebuilt when it is missing or its stamp differs; commitReplace drops it, so
        // the first call after any replace rebuilds it.
        val ready = db.query(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
            listOf(TITLES),
        ) { it.int(0) }.isNotEmpty() && meta(META_TITLES) == TITLES_VERSION
        if (ready) return
        db.transaction {
            db.execute("DROP TABLE IF EXISTS $TITLES")
            db.execute("CREATE TABLE $TITLES(number TEXT PRIMARY KEY, chars INTEGER NOT NULL) WITHOUT ROWID")
            val rows = db.query("SELECT number, name FROM $SONGS", emptyList()) { row ->
                listOf(row.string(0), TitleLength.chars(row.string(1)))
            }
            db.executeMany("INSERT INTO $TITLES(number, chars) VALUES (?, ?)", rows)
            db.execute("CREATE INDEX ${TITLES}_chars ON $TITLES(chars)")
            putMeta(META_TITLES, TITLES_VERSION)
        }
    }

    // MARK: 分批匯入（暫存表；commit 一次切換）

    fun beginReplace() {
        // Drops any staging table left behind by an earlier replace that never committed.
        db.execute("DROP TABLE IF EXISTS $STAGING")
        db.execute(songsTable(STAGING))
    }

    fun stage(songs: List<CatalogSong>, firstSortNo: Int) {
        // sort_no continues from firstSortNo, so batch callers pass a running total; for example,
        // a second batch of 500 passes 500 and gets numbers 500 to 999.
        val rows = songs.mapIndexed { offset, song ->
            listOf(
                song.number, song.name, song.singer, song.language, song.fileName, song.voiceChannel,
                song.durationSeconds, firstSortNo + offset, searchKey(song), initials(song),
            )
        }
        db.transaction {
            // INSERT OR REPLACE lets a later row with a duplicate number overwrite the earlier
            // one, along with its sort_no.
            db.executeMany(
                "INSERT OR REPLACE INTO $STAGING($INSERT_COLUMNS) VALUES (?,?,?,?,?,?,?,?,?,?)",
                rows,
            )
        }
    }

    fun stagedCount(): Int = db.query("SELECT COUNT(*) FROM $STAGING", emptyList()) { it.int(0) }.first()

    fun commitReplace(meta: Map<String, String>) {
        db.transaction { commitReplaceInTransaction(meta) }
    }

    /**
     * Must run inside a transaction, because it drops songs before renaming staging and a partial
     * run would leave no catalog.
     */
    private fun commitReplaceInTransaction(meta: Map<String, String>, addedAt: Long? = null) {
        // 先在舊資料仍存在時算新曲目。
        if (addedAt != null) recordAdded(addedAt)
        // Staging rows were computed with the current initials rules, so the stamp is written
        // together with the swap.
        commitInitialsVersion()
        db.execute("DROP TABLE IF EXISTS $SONGS")
        // song_titles is keyed to the old rows, so it is dropped here and ensureTitles rebuilds it
        // on the next call.
        db.execute("DROP TABLE IF EXISTS $TITLES")
        db.execute("ALTER TABLE $STAGING RENAME TO $SONGS")
        // Dropping songs removed its indexes, so they are recreated on the renamed table.
        createIndexes()
        for ((key, value) in meta) {
            db.execute("INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)", listOf(key, value))
        }
    }

    /**
     * 從 SQLite 檔匯入整份曲目目錄（ATTACH 後在同一交易內切換）。
     * 匯入失敗時保留原本的資料。
     */
    fun importFrom(path: String, meta: Map<String, String>, addedAt: Long? = null): Int {
        beginReplace()
        try {
            // A failed ATTACH is reported as a catalog that cannot be opened; nothing in main has
            // changed at this point.
            db.execute("ATTACH DATABASE ? AS incoming", listOf(path))
        } catch (error: Exception) {
            throw CatalogException("曲目目錄無法開啟：${error.message}", error)
        }
        try {
            try {
                db.transaction {
                    // The column lists are copied by name, so the incoming songs table must have
                    // every column in INSERT_COLUMNS.
                    db.execute("INSERT OR REPLACE INTO $STAGING($INSERT_COLUMNS) SELECT $INSERT_COLUMNS FROM incoming.$SONGS")
                    // 空目錄 → 交易 rollback（commit 前丟例外），主 DB 原封不動
                    if (stagedCount() == 0) throw CatalogException("曲目目錄是空的，保留原本的資料")
                    // Initials are recomputed with local rules rather than trusting the incoming
                    // values; since the table is STAGING, the browse refresh inside
                    // refreshInitials is skipped.
                    refreshInitials(STAGING)
                    // 帶入 incoming 的 browse 表，再重算本機的首字母鍵
                    val schema = copyBrowseTables()
                    // Browse initials are refreshed only after the incoming browse tables have
                    // been copied in.
                    if (schema != null) BrowseStore(db, zh, pinyin, zhuyin).refreshInitials()
                    commitReplaceInTransaction(meta, addedAt)
                    if (schema != null) {
                        db.execute(
                            "INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)",
                            listOf(META_BROWSE_SCHEMA, schema),
                        )
                    } else {
                        db.execute("DELETE FROM meta WHERE key = ?", listOf(META_BROWSE_SCHEMA))
                    }
                }
            } catch (error: CatalogException) {
                throw error
            } catch (error: Exception) {
                throw CatalogException("曲目目錄格式不符：${error.message}", error)
            }
        } finally {
            // runCatching keeps a detach error from replacing the exception already in flight.
            runCatching { db.execute("DETACH DATABASE incoming") }
        }
        return count()
    }

    /**
     * 從 incoming 庫帶入 browse 表與其索引（incoming 沒有時只清空本機的表）。
     * 回傳 incoming 的 browse schema 戳；沒有時為 null。
     */
    private fun copyBrowseTables(): String? {
        // Each table name is quoted as a SQL string literal for the IN list.
        val names = BROWSE_TABLES.joinToString(",") { "'$it'" }
        // Matching on tbl_name as well picks up the indexes that belong to each browse table.
        val objects = db.query(
            "SELECT type, name, sql FROM incoming.sqlite_master " +
                "WHERE sql IS NOT NULL AND (name IN ($names) OR tbl_name IN ($names))",
            emptyList(),
        ) { row -> Triple(row.string(0), row.string(1), row.string(2)) }
        // The local tables are dropped even when incoming has none of them, which leaves main
        // without browse tables.
        BROWSE_TABLES.forEach { db.execute("DROP TABLE IF EXISTS main.$it") }
        objects.filter { it.first == "table" }.forEach { (_, name, sql) ->
            db.execute(sql)
            db.execute("INSERT INTO main.$name SELECT * FROM incoming.$name")
        }
        // Indexes are created only after every table has been created and filled, because their
        // statements need the tables to exist.
        objects.filter { it.first == "index" }.forEach { (_, _, sql) -> db.execute(sql) }
        return db.query("SELECT value FROM incoming.meta WHERE key = ?", listOf(META_BROWSE_SCHEMA)) {
            it.string(0)
        }.firstOrNull()
    }

    /** 把暫存表中舊目錄沒有的曲目記為新增，並清掉過期或已不在新目錄的紀錄。 */
    private fun recordAdded(now: Long) {
        // ADDED_KEEP_MS is 30 days; for example, with now at 3,000,000,000 the cutoff is
        // 408,000,000.
        val cutoff = now - ADDED_KEEP_MS
        db.execute(
            "DELETE FROM $ADDED WHERE added_at < ? OR number NOT IN (SELECT number FROM $STAGING)",
            listOf(cutoff),
        )
        // 空庫時不把整份目錄標成新增。
        if (count() == 0) return
        // INSERT OR IGNORE keeps the earlier added_at for a number that is already recorded, so
        // re-importing does not refresh its date.
        db.execute(
            "INSERT OR IGNORE INTO $ADDED(number, added_at) SELECT number, ? FROM $STAGING " +
                "WHERE number NOT IN (SELECT number FROM $SONGS)",
            listOf(now),
        )
    }

    fun addedSongs(limit: Int = 1000): List<CatalogSong> {
        // Newest additions come first, ties are broken by catalog order, and the limit is clamped
        // to between 1 and 5000.
        return db.query(
            "SELECT $ADDED_COLUMNS FROM $SONGS s JOIN $ADDED a ON a.number = s.number " +
                (if (restricted()) "WHERE ${availableFilter("s.number")} " else "") +
                "ORDER BY a.added_at DESC, s.sort_no LIMIT ${limit.coerceIn(1, 5000)}",
            emptyList(),
            ::readSong,
        )
    }

    fun addedCount(since: Long? = null): Int =
        db.query(
            "SELECT COUNT(*) FROM $ADDED a JOIN $SONGS s ON s.number = a.number WHERE a.added_at > ?" +
                if (restricted()) " AND ${availableFilter("s.number")}" else "",
            listOf(since ?: -1L),
        ) { it.int(0) }.first()

    /**
     * The tab joins name and singer, which is what lets the rank-0 pattern in search detect an
     * exact title.
     */
    private fun searchKey(song: CatalogSong) = zh.searchKey("${song.name}\t${song.singer}").lowercase()
    private fun initials(song: CatalogSong) = PinyinInitials.searchInitials(pinyin, zhuyin, song.name, song.singer)

    /**
     * Works on either songs or staging; only for songs, and only while the singers browse table
     * exists, does it also refresh the browse initials.
     */
    private fun refreshInitials(table: String) {
        // 先讀完全部曲目再批次 UPDATE
        val updates = db.query(
            "SELECT number, name, singer FROM $table",
            emptyList(),
        ) { row -> listOf(PinyinInitials.searchInitials(pinyin, zhuyin, row.string(1), row.string(2)), row.string(0)) }
        db.executeMany("UPDATE $table SET initials = ? WHERE number = ?", updates)
        val browseReady = db.query(
            "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
            listOf(BrowseStore.SINGERS),
        ) { it.int(0) }.isNotEmpty()
        if (table == SONGS && browseReady) BrowseStore(db, zh, pinyin, zhuyin).refreshInitials()
    }

    private fun commitInitialsVersion() {
        db.execute("INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)", listOf(META_INITIALS, INITIALS_VERSION))
    }

    /**
     * The table name songs is hard-coded, so on a replace this runs only after staging has been
     * renamed.
     */
    private fun createIndexes() {
        db.execute("CREATE INDEX IF NOT EXISTS songs_sort ON songs(sort_no)")
        db.execute("CREATE INDEX IF NOT EXISTS songs_language ON songs(language, sort_no)")
    }

    /**
     * Columns are read by position in COLUMNS order, and ADDED_COLUMNS keeps that same order.
     */
    private fun readSong(row: SqlRow) = CatalogSong(row.string(0), row.string(1), row.string(2), row.string(3), row.string(4), row.int(5), row.int(6))

    companion object {
        const val META_INITIALS = "initials_version"
        const val INITIALS_VERSION = "2"
        const val AVAILABLE = "available_songs"
        const val ADDED_KEEP_MS = 30L * 24 * 60 * 60 * 1000
        private const val SONGS = "songs"
        private const val STAGING = "songs_staging"
        private const val ADDED = "added_songs"
        private const val TITLES = "song_titles"
        private const val META_AVAILABLE = "available_version"
        private const val META_TITLES = "titles_version"
        private const val TITLES_VERSION = "1"
        private const val COLUMNS = "number, name, singer, language, file_name, voice_channel, duration"
        private const val INSERT_COLUMNS =
            "number, name, singer, language, file_name, voice_channel, duration, sort_no, search_key, initials"
        // The result is "s.number, s.name, …", because joinToString separates with ", " by
        // default.
        private val ADDED_COLUMNS = COLUMNS.split(", ").joinToString { "s.$it" }
        private val WHITESPACE = Regex("\\s+")

        // A restriction means the table exists; an empty table still counts as restricted.
        fun isRestricted(db: SqlDatabase): Boolean =
            db.query(
                "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                listOf(AVAILABLE),
            ) { it.int(0) }.isNotEmpty()

        // The column parameter lets joined queries pass a qualified name such as s.number.
        fun availableFilter(column: String): String {
            return "$column IN (SELECT number FROM $AVAILABLE)"
        }

        private fun songsTable(name: String): String =
            """
            CREATE TABLE IF NOT EXISTS $name(
                number TEXT PRIMARY KEY, name TEXT NOT NULL, singer TEXT NOT NULL, language TEXT NOT NULL,
                file_name TEXT NOT NULL, voice_channel INTEGER NOT NULL, duration INTEGER NOT NULL,
                sort_no INTEGER NOT NULL, search_key TEXT NOT NULL, initials TEXT NOT NULL)
        """.trimIndent()

        // search tests each character of the first word against this range to choose initials
        // ranking.
        private val ZHUYIN = 'ㄅ'..'ㄩ'

        // 跳脫 LIKE 的萬用字元（搭配 ESCAPE '\'）
        private fun escapeLike(text: String) = text
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")

        // browse 相關的表
        private val BROWSE_TABLES = BrowseStore.TABLES
        // Holds the schema stamp copied from incoming, and is deleted when incoming has none.
        private const val META_BROWSE_SCHEMA = "browse_schema"
    }
}
