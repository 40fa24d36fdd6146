// Stand-in for the app's home service (stubs/, not part of the app): builds the catalog database
// that GET /api/catalog serves (gzip of an SQLite file, the schema SongStore.importFrom reads).
package com.pelsatia.caroke.stubs

import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import java.sql.Connection
import java.util.zip.GZIPOutputStream
import org.sqlite.SQLiteDataSource

/** The gzip catalog [gz] built from [data] into [workDir], with what /api/catalog/meta tells of it. */
class CatalogFile(data: ServiceData, workDir: File, zh: ZhConverter) {
    val version: String = data.catalogVersion
    val songCount: Int = data.songs.size
    val gz = File(workDir, "catalog-$version.db.gz")
    val sha256: String

    init {
        workDir.mkdirs()
        val db = File(workDir, "catalog-$version.db")
        db.delete()
        SQLiteDataSource().apply { url = "jdbc:sqlite:${db.absolutePath}" }.connection.use { c ->
            c.autoCommit = false
            SCHEMA.forEach { sql -> c.createStatement().use { it.execute(sql) } }
            fill(c, data, zh)
            c.commit()
        }
        GZIPOutputStream(gz.outputStream()).use { out -> db.inputStream().use { it.copyTo(out) } }
        db.delete()
        sha256 = ServiceData.sha256(gz.readBytes())
    }

    private fun fill(c: Connection, data: ServiceData, zh: ZhConverter) {
        fun insert(sql: String, rows: List<List<Any>>) = c.prepareStatement(sql).use { st ->
            rows.forEach { row ->
                row.forEachIndexed { i, v -> st.setObject(i + 1, v) }
                st.executeUpdate()
            }
        }
        insert(
            "INSERT INTO songs(number, name, singer, language, file_name, voice_channel, duration, sort_no, " +
                "search_key, initials) VALUES (?,?,?,?,?,?,?,?,?,?)",
            data.songs.mapIndexed { i, s ->
                // initials is recomputed by the app on import.
                listOf(
                    s.number, s.name, s.singer, s.language, s.file, s.voiceChannel, s.duration, i,
                    zh.searchKey("${s.name}\t${s.singer}").lowercase(), "",
                )
            },
        )
        // A song names its singers joined with 、 (a duet belongs to both).
        val singerSongs = data.singers.associate { singer ->
            singer.number to data.songs.filter { singer.name in it.singer.split('、') }.map { it.number }
        }
        insert(
            "INSERT INTO singers(number, name, other_name, region, type, sort_no, search_key, initials, song_count, " +
                "has_image) VALUES (?,?,?,?,?,?,?,?,?,?)",
            data.singers.mapIndexed { i, s ->
                listOf(
                    s.number, s.name, s.otherName, s.region, s.type, i,
                    zh.searchKey("${s.name}\t${s.otherName}").lowercase(), "", singerSongs.getValue(s.number).size,
                    if (s.hasImage) 1 else 0,
                )
            },
        )
        insert(
            "INSERT INTO singer_songs(singer_number, song_number) VALUES (?,?)",
            singerSongs.flatMap { (singer, songs) -> songs.map { listOf(singer, it) } },
        )
        insert(
            "INSERT INTO playlists(package_type, number, name, description, tags, sort_no, song_count) " +
                "VALUES (?,?,?,?,?,?,?)",
            data.playlists.mapIndexed { i, p ->
                listOf(p.packageType, p.number, p.name, p.description, p.tags, i, p.songs.size)
            },
        )
        insert(
            "INSERT INTO playlist_songs(package_type, playlist_number, sort_no, song_number) VALUES (?,?,?,?)",
            data.playlists.flatMap { p -> p.songs.mapIndexed { i, song -> listOf(p.packageType, p.number, i, song) } },
        )
        insert(
            "INSERT INTO song_info(number, publish_date) VALUES (?,?)",
            data.songs.map { listOf(it.number, it.published) },
        )
        insert(
            "INSERT INTO meta(key, value) VALUES (?,?)",
            listOf(listOf("browse_schema", "1"), listOf("catalog_version", version)),
        )
    }

    private companion object {
        /** The songs table of SongStore and the browse tables of BrowseStore (copied as they are on import). */
        val SCHEMA = listOf(
            """
            CREATE TABLE songs(
                number TEXT PRIMARY KEY, name TEXT NOT NULL, singer TEXT NOT NULL, language TEXT NOT NULL,
                file_name TEXT NOT NULL, voice_channel INTEGER NOT NULL, duration INTEGER NOT NULL,
                sort_no INTEGER NOT NULL, search_key TEXT NOT NULL, initials TEXT NOT NULL)
            """,
            "CREATE TABLE meta(key TEXT PRIMARY KEY, value TEXT NOT NULL)",
            """
            CREATE TABLE singers(
                number TEXT PRIMARY KEY, name TEXT NOT NULL, other_name TEXT NOT NULL, region TEXT NOT NULL,
                type TEXT NOT NULL, sort_no INTEGER NOT NULL, search_key TEXT NOT NULL, initials TEXT NOT NULL,
                song_count INTEGER NOT NULL, has_image INTEGER NOT NULL)
            """,
            "CREATE INDEX singers_sort ON singers(sort_no)",
            "CREATE INDEX singers_region_type ON singers(region, type, sort_no)",
            """
            CREATE TABLE singer_songs(
                singer_number TEXT NOT NULL, song_number TEXT NOT NULL,
                PRIMARY KEY(singer_number, song_number)) WITHOUT ROWID
            """,
            "CREATE INDEX singer_songs_song ON singer_songs(song_number)",
            """
            CREATE TABLE playlists(
                package_type INTEGER NOT NULL, number TEXT NOT NULL, name TEXT NOT NULL, description TEXT NOT NULL,
                tags TEXT NOT NULL, sort_no INTEGER NOT NULL, song_count INTEGER NOT NULL,
                PRIMARY KEY(package_type, number))
            """,
            "CREATE INDEX playlists_sort ON playlists(package_type, sort_no)",
            """
            CREATE TABLE playlist_songs(
                package_type INTEGER NOT NULL, playlist_number TEXT NOT NULL, sort_no INTEGER NOT NULL,
                song_number TEXT NOT NULL, PRIMARY KEY(package_type, playlist_number, sort_no)) WITHOUT ROWID
            """,
            "CREATE INDEX playlist_songs_song ON playlist_songs(song_number)",
            "CREATE TABLE song_info(number TEXT PRIMARY KEY, publish_date TEXT NOT NULL) WITHOUT ROWID",
            "CREATE INDEX song_info_publish ON song_info(publish_date)",
        ).map(String::trimIndent)
    }
}
