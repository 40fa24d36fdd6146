/*
 * Writes small catalog files in the service's table layout with platform SQLite, imports them into
 * a SongStore, and checks search ranking, browse queries, restricted libraries and reimports.
 * SongStore and BrowseStore open the same database file, so an import or a library set through the
 * store also limits what browse returns. Every test starts from the four-song import done in
 * @Before.
 */
package com.pelsatia.caroke.catalog

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** SongStore and BrowseStore over a catalog imported the way CatalogDownloader imports it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SongStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val zh = ZhConverter.fromClasspath()
    /**
     * Both stores use this one file, so browse sees whatever store imports.
     */
    private val db = AndroidSqlDatabase(context, "catalog.db")
    private val store = SongStore(db, zh, PinyinInitials.fromClasspath())
    private val browse = BrowseStore(db, zh, PinyinInitials.fromClasspath())

    // number, name, singer, language, sort_no: the sort order runs against the expected ranking.
    private val songs = listOf(
        listOf("1", "後來", "劉若英", "國語", 3),
        listOf("2", "後來的我們", "五月天", "國語", 1),
        listOf("3", "我們的後來", "五月天", "粵語", 0),
        listOf("4", "Lemon", "米津玄師", "日語", 2),
    )

    /** A catalog file in the service's schema: songs, meta and the browse tables (initials left empty). */
    private fun catalog(rows: List<List<Any>>): String {
        // Named by row count, so the imports of one test (4, 5 and 0 rows) each write a fresh
        // file.
        val file = File(context.cacheDir, "incoming-${rows.size}.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { c ->
            c.execSQL(
                "CREATE TABLE songs(number TEXT PRIMARY KEY, name TEXT NOT NULL, singer TEXT NOT NULL, language TEXT NOT NULL, " +
                    "file_name TEXT NOT NULL, voice_channel INTEGER NOT NULL, duration INTEGER NOT NULL, sort_no INTEGER NOT NULL, " +
                    "search_key TEXT NOT NULL, initials TEXT NOT NULL)",
            )
            c.execSQL("CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
            c.execSQL("INSERT INTO meta VALUES ('browse_schema', '1')")
            c.execSQL(
                "CREATE TABLE singers(number TEXT PRIMARY KEY, name TEXT NOT NULL, other_name TEXT NOT NULL, region TEXT NOT NULL, " +
                    "type TEXT NOT NULL, sort_no INTEGER NOT NULL, search_key TEXT NOT NULL, initials TEXT NOT NULL, " +
                    "song_count INTEGER NOT NULL, has_image INTEGER NOT NULL)",
            )
            c.execSQL("CREATE TABLE singer_songs(singer_number TEXT NOT NULL, song_number TEXT NOT NULL)")
            for ((number, name, singer, language, sortNo) in rows) {
                // The key is made as in the service's catalog builder: name and singer joined by a
                // tab, converted, then lower-cased.
                val key = zh.searchKey("$name\t$singer").lowercase()
                // The fixed columns are an empty file_name, voice channel 0 and duration 200.
                c.execSQL("INSERT INTO songs VALUES (?, ?, ?, ?, '', 0, 200, ?, ?, '')", arrayOf(number, name, singer, language, sortNo, key))
            }
            // The index gives the numbers S0, S1 and S2 and their sort_no; hktw and jpkr are the
            // regions the region filters below select.
            for ((i, singer) in listOf("劉若英" to "hktw", "五月天" to "hktw", "米津玄師" to "jpkr").withIndex()) {
                val own = rows.filter { it[2] == singer.first }
                c.execSQL(
                    "INSERT INTO singers VALUES (?, ?, '', ?, 'other', ?, ?, '', ?, 0)",
                    arrayOf("S$i", singer.first, singer.second, i, zh.searchKey(singer.first), own.size),
                )
                own.forEach { c.execSQL("INSERT INTO singer_songs VALUES (?, ?)", arrayOf("S$i", it[0])) }
            }
        }
        return file.path
    }

    private fun find(text: String, language: String? = null, titleLength: Int? = null) =
        store.search(SongQuery(text, language, titleLength = titleLength)).map { it.number }

    @Before
    fun import() {
        store.createSchema()
        // importFrom returns the count imported. The map goes into meta, and 1_000 is the import
        // time that addedCount compares against.
        assertEquals(4, store.importFrom(catalog(songs), mapOf("catalog_version" to "v1"), 1_000L))
    }

    @Test
    fun searchRanksExactThenPrefixThenContainedAcrossScriptsAndInitials() {
        // Exact title, then title prefix, then anywhere; Simplified input finds Traditional titles.
        assertEquals(listOf("1", "2", "3"), find("后来"))
        assertEquals(listOf("1", "2", "3"), find("後來"))
        // Pinyin and zhuyin initials: the whole title first, then a title starting with them.
        assertEquals(listOf("1", "2", "3"), find("hl"))
        assertEquals(listOf("1", "2", "3"), find("ㄏㄌ"))
        // Equal ranks and title lengths fall back to the catalog's sort order.
        assertEquals(listOf("3", "2"), find("五月天"))
        assertEquals(listOf("3", "2"), find("wyt"))
        assertEquals(listOf("4"), find("lemon"))
        assertEquals(listOf("3"), find("后来", language = "粵語"))
        assertEquals(listOf("1"), find("", titleLength = 2))
        // Lengths 2, 5 and 0 hold one, two and one title; Lemon, which has no Chinese characters,
        // counts as 0.
        assertEquals(listOf(2 to 1, 5 to 2, 0 to 1), store.titleLengths().map { it.length to it.count })
        assertEquals(listOf("S0", "S1"), browse.singers(SingerQuery(region = SingerRegion.HK_TW)).map { it.number })
        assertEquals(listOf("S2"), browse.singers(SingerQuery(region = SingerRegion.JP_KR)).map { it.number })
        // The file left initials empty, so wyt matching 五月天 shows the import filled them in.
        assertEquals(listOf("S1"), browse.singers(SingerQuery(text = "wyt")).map { it.number })
    }

    @Test
    fun aRestrictedLibraryLimitsSearchCountsAndSingers() {
        store.setAvailable(listOf("1", "4"), "v7")
        assertEquals(2, store.availableCount())
        assertEquals("v7", store.availableVersion())
        // Of the three matches for 后来, only song 1 is in the library.
        assertEquals(listOf("1"), find("后来"))
        assertEquals(setOf("國語", "日語"), store.languages().toSet())
        // S1 has no song in the library and drops out; the counts are the ones within the library,
        // not song_count.
        assertEquals(listOf("S0" to 1, "S2" to 1), browse.singers(SingerQuery()).map { it.number to it.songCount })
        assertEquals(listOf("1"), browse.languageSongs("國語").map { it.number })
        // An empty list is still a list: nothing can be played.
        store.setAvailable(emptyList(), "v8")
        assertEquals(0, store.availableCount())
        assertEquals(emptyList<String>(), find("后来"))
        // null lifts the restriction: availableCount becomes null and all three matches come back.
        store.setAvailable(null)
        assertNull(store.availableCount())
        assertEquals(listOf("1", "2", "3"), find("后来"))
    }

    @Test
    fun reimportRecordsNewSongsAndAnEmptyCatalogKeepsTheOldOne() {
        assertEquals(0, store.addedCount())
        val more = songs + listOf(listOf("5", "後來者", "五月天", "國語", 4))
        // The reimport at time 2_000 brings five songs and records song 5 as the only added one.
        assertEquals(5, store.importFrom(catalog(more), emptyMap(), 2_000L))
        assertEquals(listOf("5"), store.addedSongs().map { it.number })
        // Counting from 2_000, the reimport's own time, gives 0.
        assertEquals(0, store.addedCount(since = 2_000L))
        store.setAvailable(listOf("1"))
        // Song 5 lies outside a library of only song 1, so the added count drops to 0.
        assertEquals(0, store.addedCount())
        // The failed empty import keeps the five songs. The library of song 1 still holds, so S1's
        // songs come back empty.
        assertThrows(CatalogException::class.java) { store.importFrom(catalog(emptyList()), emptyMap(), 3_000L) }
        assertEquals(5, store.count())
        assertEquals(emptyList<CatalogSong>(), browse.singerSongs("S1"))
    }
}
