/*
 * Keeps optional browse tables (singers, singer-song links, playlists, playlist songs, publish
 * dates) in a SQL database next to the songs table, and answers browse queries from them.
 * createSchema must run before replace or refreshInitials. replace empties and refills the five
 * tables inside db.transaction and stamps SCHEMA_VERSION into meta. features() turns a part on
 * only when its tables exist and that stamp matches, and singers, singerSongs, playlists,
 * playlistSongs and newSongs return an empty list when their part is off. When
 * SongStore.isRestricted is true, song lists and counts go through SongStore.availableFilter, and
 * singers or playlists with no available songs are dropped.
 */
package com.pelsatia.caroke.catalog

import com.pelsatia.caroke.zh.ZhConverter

/**
 * Optional singer, playlist, and publish-date browsing tables.
 */
class BrowseStore(
    private val db: SqlDatabase,
    private val zh: ZhConverter,
    private val pinyin: PinyinInitials,
    private val zhuyin: PinyinInitials = PinyinInitials.zhuyinFromClasspath(),
) {
    /**
     * Every statement uses IF NOT EXISTS, so running this again leaves existing tables and rows in
     * place.
     */
    fun createSchema() = SCHEMA.forEach(db::execute)

    /**
     * Recomputes the stored search initials of every singer from its name.
     */
    fun refreshInitials() {
        val rows = db.query("SELECT number, name FROM singers", emptyList()) {
            // The list order is [initials, number], which matches the placeholder order "initials
            // = ? WHERE number = ?".
            listOf(PinyinInitials.searchInitials(pinyin, zhuyin, it.string(1)), it.string(0))
        }
        db.executeMany("UPDATE singers SET initials = ? WHERE number = ?", rows)
    }

    /**
     * meta is not in TABLES, so its rows survive the deletes. Its schema version is overwritten as
     * the last step.
     */
    fun replace(data: BrowseData) = db.transaction {
        TABLES.forEach { db.execute("DELETE FROM $it") }
        db.executeMany(
            "INSERT INTO singers(number, name, other_name, region, type, sort_no, search_key, initials, " +
                "song_count, has_image) VALUES (?,?,?,?,?,?,?,?,?,?)",
            data.singers.map {
                // Name and other name are joined by a tab into one key, so a probe can match
                // either one. A query term cannot contain a tab because singers() splits terms on
                // whitespace. The key is lowercased to match the lowercased probes.
                val key = zh.searchKey("${it.name}\t${it.otherName}").lowercase()
                listOf(
                    it.number,
                    it.name,
                    it.otherName,
                    it.region,
                    it.type,
                    it.sortNo,
                    key,
                    PinyinInitials.searchInitials(pinyin, zhuyin, it.name),
                    it.songCount,
                    if (it.hasImage) 1 else 0,
                )
            },
        )
        // OR IGNORE drops repeated (singer, song) pairs that would break the primary key. The
        // other inserts have no such guard.
        db.executeMany(
            "INSERT OR IGNORE INTO singer_songs(singer_number, song_number) VALUES (?,?)",
            data.singerSongs.map { (singer, song) -> listOf(singer, song) },
        )
        // song_count is the full list size before any availability filter. It is shown only when
        // the store is not restricted.
        db.executeMany(
            "INSERT INTO playlists(package_type, number, name, description, tags, sort_no, song_count) " +
                "VALUES (?,?,?,?,?,?,?)",
            data.playlists.map {
                listOf(
                    it.packageType,
                    it.number,
                    it.name,
                    it.description,
                    it.tags,
                    it.sortNo,
                    it.songs.size,
                )
            },
        )
        // sort_no comes from songSortNos at the same index, or from the position when that list is
        // null. For songs [a, b] with no sort numbers, the rows get 0 and 1. sort_no is part of
        // the primary key, so a repeated number within one playlist makes the insert fail.
        db.executeMany(
            "INSERT INTO playlist_songs(package_type, playlist_number, sort_no, song_number) " +
                "VALUES (?,?,?,?)",
            data.playlists.flatMap { list -> list.songs.mapIndexed { index, song ->
                listOf(
                    list.packageType,
                    list.number,
                    list.songSortNos?.get(index) ?: index,
                    song,
                )
            } },
        )
        db.executeMany(
            "INSERT INTO song_info(number, publish_date) VALUES (?,?)",
            data.publishDates.map { (number, date) -> listOf(number, date) },
        )
        // This stamp is written last. features() treats the tables as usable only when it equals
        // SCHEMA_VERSION.
        db.execute(
            "INSERT OR REPLACE INTO meta(key, value) VALUES (?, ?)",
            listOf(META_SCHEMA, SCHEMA_VERSION),
        )
    }

    fun features(): BrowseFeatures {
        val tables = db.query("SELECT name FROM sqlite_master WHERE type = 'table'", emptyList()) { it.string(0) }.toSet()
        // On a database without a meta table, querying it would fail, so the table list is checked
        // first.
        val version = if ("meta" in tables) {
            db.query("SELECT value FROM meta WHERE key = ?", listOf(META_SCHEMA)) { it.string(0) }.firstOrNull()
        } else {
            null
        }
        // A null version, from a missing meta table or a missing row, switches off all three
        // features.
        val current = version == SCHEMA_VERSION
        return BrowseFeatures(
            singers = current && SINGERS in tables && SINGER_SONGS in tables,
            playlists = current && PLAYLISTS in tables && PLAYLIST_SONGS in tables,
            newSongs = current && SONG_INFO in tables,
        )
    }

    /**
     * Optional region, optional type and one clause per text term are joined with AND. Every
     * condition must hold.
     */
    fun singers(query: SingerQuery): List<Singer> {
        if (!features().singers) return emptyList()
        val where = mutableListOf<String>()
        val args = mutableListOf<Any>()
        query.region?.let {
            where += "region = ?"
            args += it.key
        }
        query.type?.let {
            where += "type = ?"
            args += it.key
        }
        // Text such as "ab  cd" gives two terms, two clauses and six arguments. Each term matches
        // anywhere in search_key, at the start of initials, or right after a '|' inside initials.
        query.text.trim().split(Regex("\\s+")).filter(String::isNotEmpty).forEach { term ->
            val probe = escapeLike(zh.searchKey(term).lowercase())
            where += "(search_key LIKE ? ESCAPE '\\' OR initials LIKE ? ESCAPE '\\' " +
                "OR initials LIKE ? ESCAPE '\\')"
            args += "%$probe%"
            args += "$probe%"
            args += "%|$probe%"
        }
        // When restricted, the count is worked out per singer from available linked songs. The
        // inner query is wrapped so the outer WHERE can drop rows where c is 0.
        val restrict = SongStore.isRestricted(db)
        val count = if (restrict) {
            "(SELECT COUNT(*) FROM singer_songs r WHERE r.singer_number = singers.number AND " +
                SongStore.availableFilter("r.song_number") + ")"
        } else {
            "song_count"
        }
        val sql = buildString {
            append("SELECT * FROM (SELECT number, name, other_name, region, type, ")
            append(count)
            append(" AS c, has_image, sort_no FROM singers")
            if (where.isNotEmpty()) append(" WHERE ").append(where.joinToString(" AND "))
            append(")")
            if (restrict) append(" WHERE c > 0")
            // The limit is clamped to 1..5000, so 0 becomes 1 and 10000 becomes 5000.
            append(" ORDER BY sort_no LIMIT ").append(query.limit.coerceIn(1, 5_000))
        }
        // Column 5 is the computed alias c, which is either song_count or the available count.
        return db.query(sql, args) {
            Singer(
                number = it.string(0),
                name = it.string(1),
                otherName = it.string(2),
                region = it.string(3),
                type = it.string(4),
                songCount = it.int(5),
                hasImage = it.int(6) == 1,
            )
        }
    }

    /**
     * The inner query takes the first limit songs by sort_no. byNameLength then reorders only
     * those by name length, so shorter names do not pull in songs from beyond the limit.
     */
    fun singerSongs(singerNumber: String, limit: Int = 2_000): List<CatalogSong> {
        if (!features().singers) return emptyList()
        return db.query(
            byNameLength(
                "SELECT $SONG_COLUMNS, s.sort_no FROM songs s JOIN singer_songs r " +
                    "ON r.song_number = s.number WHERE r.singer_number = ?" +
                    available("s.number") + " ORDER BY s.sort_no LIMIT ${limit.coerceIn(1, 5_000)}",
            ),
            listOf(singerNumber),
        ) { readSong(it) }
    }

    /**
     * Only playlists whose package_type equals kind.packageType are returned, in stored sort_no
     * order.
     */
    fun playlists(kind: PlaylistKind): List<Playlist> {
        if (!features().playlists) return emptyList()
        val restrict = SongStore.isRestricted(db)
        val count = if (restrict) {
            "(SELECT COUNT(*) FROM playlist_songs p WHERE p.package_type = l.package_type " +
                "AND p.playlist_number = l.number AND " + SongStore.availableFilter("p.song_number") + ")"
        } else {
            "song_count"
        }
        return db.query(
            "SELECT * FROM (SELECT number, name, $count AS c, description, sort_no " +
                "FROM playlists l WHERE package_type = ?)" +
                (if (restrict) " WHERE c > 0" else "") + " ORDER BY sort_no",
            listOf(kind.packageType),
        ) {
            Playlist(
                number = it.string(0),
                kind = kind,
                name = it.string(1),
                songCount = it.int(2),
                description = it.string(3),
            )
        }
    }

    /**
     * Songs come back in the playlist's stored sort_no order. Songs missing from the songs table
     * drop out of the join.
     */
    fun playlistSongs(playlist: Playlist): List<CatalogSong> {
        if (!features().playlists) return emptyList()
        return db.query(
            "SELECT $SONG_COLUMNS FROM playlist_songs p JOIN songs s ON s.number = p.song_number " +
                "WHERE p.package_type = ? AND p.playlist_number = ?" +
                available("s.number") + " ORDER BY p.sort_no",
            listOf(playlist.kind.packageType, playlist.number),
        ) { readSong(it) }
    }

    /**
     * No features() check is made here, because only the songs table is read.
     */
    fun languageSongs(language: String, limit: Int = 2_000): List<CatalogSong> = db.query(
        byNameLength(
            "SELECT $SONG_COLUMNS, s.sort_no FROM songs s WHERE s.language = ?" +
                available("s.number") + " ORDER BY s.sort_no LIMIT ${limit.coerceIn(1, 5_000)}",
        ),
        listOf(language),
    ) { readSong(it) }

    /**
     * Newest publish_date comes first and ties fall back to sort_no. Dates are compared as text.
     * The restriction starts its own WHERE because the query has no other condition.
     */
    fun newSongs(limit: Int = 200): List<CatalogSong> {
        if (!features().newSongs) return emptyList()
        val restrict = if (SongStore.isRestricted(db)) "WHERE ${SongStore.availableFilter("s.number")} " else ""
        return db.query(
            "SELECT $SONG_COLUMNS FROM songs s JOIN song_info i ON i.number = s.number " +
                restrict +
                "ORDER BY i.publish_date DESC, s.sort_no LIMIT ${limit.coerceIn(1, 1_000)}",
            emptyList(),
        ) { readSong(it) }
    }

    /**
     * The result starts with " AND " so it can be appended to a query that already has a WHERE.
     */
    private fun available(column: String): String =
        if (SongStore.isRestricted(db)) " AND " + SongStore.availableFilter(column) else ""

    /**
     * The outer SELECT names bare columns, so the inner query must expose sort_no. This is why its
     * callers add s.sort_no after SONG_COLUMNS.
     */
    private fun byNameLength(inner: String): String =
        "SELECT number, name, singer, language, file_name, voice_channel, duration FROM ($inner) " +
            "ORDER BY length(name), sort_no"

    /**
     * Positions 0–6 follow the column order of both SONG_COLUMNS and byNameLength.
     */
    private fun readSong(it: SqlRow) = CatalogSong(
        number = it.string(0),
        name = it.string(1),
        singer = it.string(2),
        language = it.string(3),
        fileName = it.string(4),
        voiceChannel = it.int(5),
        durationSeconds = it.int(6),
    )

    /**
     * The name is put straight into the SQL text, so require() accepts only names in TABLES.
     * Anything else, meta included, throws IllegalArgumentException.
     */
    fun count(table: String): Int = table.also { require(it in TABLES) { "未知的資料表：$it" } }
        .let { db.query("SELECT COUNT(*) FROM $it", emptyList()) { row -> row.int(0) }.first() }

    companion object {
        const val META_SCHEMA = "browse_schema"
        const val SCHEMA_VERSION = "1"
        const val SINGERS = "singers"
        const val SINGER_SONGS = "singer_songs"
        const val PLAYLISTS = "playlists"
        const val PLAYLIST_SONGS = "playlist_songs"
        const val SONG_INFO = "song_info"
        const val THEME = 3
        const val RANK = 4
        val TABLES = listOf(SINGERS, SINGER_SONGS, PLAYLISTS, PLAYLIST_SONGS, SONG_INFO)
        private const val SONG_COLUMNS =
            "s.number, s.name, s.singer, s.language, s.file_name, s.voice_channel, s.duration"

        /** Maps a singer mark to its (region, type) keys. */
        fun classify(mark: String): Pair<String, String> {
            // The first match wins, so a mark that contains both 大陸 and 港台 maps to mainland.
            val region = when {
                "大陆" in mark || "大陸" in mark -> "mainland"
                "港台" in mark -> "hktw"
                "歐美" in mark || "欧美" in mark -> "western"
                "日韩" in mark || "日韓" in mark -> "jpkr"
                else -> "other"
            }
            // The group check runs before the male and female checks, so a mark with 組合 and 男 is
            // "group". For example, "港台男" gives (hktw, male), and an empty mark gives (other,
            // other).
            val type = when {
                "組合" in mark || "组合" in mark -> "group"
                "男" in mark -> "male"
                "女" in mark -> "female"
                else -> "other"
            }
            return region to type
        }

        /**
         * The backslash is doubled first, so the escapes added afterwards for % and _ are not
         * doubled again. For example, a_b% becomes a\_b\%.
         */
        private fun escapeLike(value: String) = value
            .replace("\\", "\\\\")
            .replace("%", "\\%")
            .replace("_", "\\_")

        /**
         * The indexes on song_number serve lookups from a song to its links. singers_region_type
         * covers region and type filters that are read back in sort_no order.
         */
        private val SCHEMA = listOf(
            """
            CREATE TABLE IF NOT EXISTS singers(
                number TEXT PRIMARY KEY, name TEXT NOT NULL, other_name TEXT NOT NULL, region TEXT NOT NULL,
                type TEXT NOT NULL, sort_no INTEGER NOT NULL, search_key TEXT NOT NULL, initials TEXT NOT NULL,
                song_count INTEGER NOT NULL, has_image INTEGER NOT NULL)
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS singers_sort ON singers(sort_no)",
            "CREATE INDEX IF NOT EXISTS singers_region_type ON singers(region, type, sort_no)",
            """
            CREATE TABLE IF NOT EXISTS singer_songs(
                singer_number TEXT NOT NULL, song_number TEXT NOT NULL,
                PRIMARY KEY(singer_number, song_number)) WITHOUT ROWID
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS singer_songs_song ON singer_songs(song_number)",
            """
            CREATE TABLE IF NOT EXISTS playlists(
                package_type INTEGER NOT NULL, number TEXT NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL,
                tags TEXT NOT NULL, sort_no INTEGER NOT NULL, song_count INTEGER NOT NULL,
                PRIMARY KEY(package_type, number))
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS playlists_sort ON playlists(package_type, sort_no)",
            """
            CREATE TABLE IF NOT EXISTS playlist_songs(
                package_type INTEGER NOT NULL, playlist_number TEXT NOT NULL, sort_no INTEGER NOT NULL,
                song_number TEXT NOT NULL, PRIMARY KEY(package_type, playlist_number, sort_no)) WITHOUT ROWID
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS playlist_songs_song ON playlist_songs(song_number)",
            """
            CREATE TABLE IF NOT EXISTS song_info(
                number TEXT PRIMARY KEY, publish_date TEXT NOT NULL) WITHOUT ROWID
            """.trimIndent(),
            "CREATE INDEX IF NOT EXISTS song_info_publish ON song_info(publish_date)",
        )
    }
}
