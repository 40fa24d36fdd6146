/*
 * Runs the catalog end to end through AppParts against a local HomeService and asserts on the
 * CatalogRepository it builds. Each test except the last joins with an invite code through
 * synced(). synced then polls until a round has stored a sync time and the state is back at Idle,
 * and only after that reads counts, searches or browse lists. Side effects on the service, such as
 * heartbeats, mirror requests and device reports, are read back from the lists standIn keeps, by
 * their last entry or by membership. One test drives CatalogDownloader on its own so it can plant
 * partial files on disk.
 */
package com.pelsatia.caroke.catalog

import android.app.Application
import android.graphics.Bitmap
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.pelsatia.caroke.AppLanguage
import com.pelsatia.caroke.AppParts
import com.pelsatia.caroke.FRIEND_CODE
import com.pelsatia.caroke.OWNER_CODE
import com.pelsatia.caroke.standIn
import com.pelsatia.caroke.until
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.ui.ReportUi
import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J4–J8: the catalog the app downloads from the stand-in service, searched, browsed and shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppParts over the one
     * Robolectric application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val parts = AppParts(app)

    /** Joins with [code] and waits until the catalog the service serves is imported. */
    private fun synced(code: String = OWNER_CODE, server: String = standIn.url): CatalogRepository {
        // Nothing here calls startSync, so the wait below relies on join starting the first round
        // itself.
        parts.join(code, server)
        val catalog = parts.catalog
        // The round is over once it has left a sync time behind (a library round may end first). The time is read
        // first: the state read first may still be the Idle from before the round, and the read of the time waits
        // for the import.
        until { runBlocking { catalog.lastSyncedAt() } != null && catalog.syncState.value == SyncState.Idle }
        return catalog
    }

    /**
     * Keeps the order the store returned, so callers sort it when only membership is being
     * checked.
     */
    private fun numbers(songs: List<CatalogSong>) = songs.map { it.number }

    @Test
    fun theCatalogIsDownloadedImportedAndCounted() = runBlocking<Unit> {
        val catalog = synced()
        // songCount is read without waiting, so synced must already have left it at the imported
        // total of 12.
        assertEquals(12, catalog.songCount.value)
        assertNotNull(catalog.lastSyncedAt())
        assertEquals("海风", catalog.song("10001")?.name)
        // An invite paused later shows the denial even over a usable catalog.
        parts.access.save(SavedInvite("PAUS-2345-6789-ABCD", standIn.url))
        // The round under the new invite runs asynchronously, so the Failed state is polled for.
        // Its code is the AccessCode taken from the service's answer.
        until { catalog.syncState.value is SyncState.Failed }
        assertEquals(AccessCode.PAUSED, (catalog.syncState.value as SyncState.Failed).code)
    }

    @Test
    fun aSyncThatBringsNewSongsShowsThemUntilSeen() = runBlocking<Unit> {
        // The service data is copied into the cache so this test can append a row without touching
        // the shared files, and a private HomeService serves the copy.
        val data = File(app.cacheDir, "data").also { File("stubs/data").copyRecursively(it) }
        val service = HomeService.start(dataDir = data)
        try {
            val catalog = synced(server = service.url)
            data.resolve("songs.tsv").appendText("10013\t新歌\t林海\t國語\t0\t200\tsong_plain.mp4\t0\t2020-01-01\n")
            // The service reloads the edited file before the next round, so that round fetches a
            // catalog with one more song.
            service.reload()
            catalog.startSync()
            // The count goes from 12 to 13 songs, so one song is added and not yet marked seen.
            until { catalog.addedUnseen.value == 1 }
            assertEquals(13, catalog.songCount.value)
            assertEquals("10013", catalog.newSongs().first().number)
            // Clearing the mark is also asynchronous, so the test waits for 0.
            catalog.markAddedSeen()
            until { catalog.addedUnseen.value == 0 }
        } finally {
            // Stopping in finally frees the service even when an assertion fails.
            service.stop()
        }
    }

    @Test
    fun aPartialDownloadResumesAndOneThatFailsItsSha256IsDropped() {
        // The downloader is used directly, without AppParts, so a .part file can be planted before
        // each run.
        val route = MirrorRoute.forInvite(standIn.url, OWNER_CODE)
        // The whole gzip catalog is fetched once, and the partial files are cut from it.
        val gz = route.call { c -> c.http.stream(c.server + "/api/catalog") { it.body.readBytes() } }
        val store = SongStore(AndroidSqlDatabase(app), ZhConverter.fromClasspath(), PinyinInitials.fromClasspath())
        store.createSchema()
        val dir = File(app.cacheDir, "sync")
        val downloader = CatalogDownloader(route, store, dir)
        fun part(bytes: ByteArray) {
            dir.mkdirs()
            // The part is paired with the current catalog version, so the next run treats it as a
            // resume of the same catalog.
            File(dir, "catalog.db.gz.version").writeText(downloader.meta().version)
            File(dir, "catalog.db.gz.part").writeBytes(bytes)
        }
        // For example, a 1,000-byte gzip gives half = 500, so the part holds bytes 0 to 499 and
        // the rest must be fetched.
        val half = gz.size / 2
        // The first byte is changed, so the joined file fails its SHA-256 and run() throws. The
        // next line shows the bad part is deleted, not kept for a later resume.
        part(gz.copyOf(half).also { it[0] = (it[0] + 1).toByte() })
        assertThrows(CatalogException::class.java) { downloader.run() }
        assertEquals(false, File(dir, "catalog.db.gz.part").exists())
        // The intact half resumes: run() returns 12 imported songs, and the first progress value
        // is already past half, so the bytes on disk were counted rather than fetched again.
        part(gz.copyOf(half))
        val progress = mutableListOf<Long>()
        assertEquals(12, downloader.run(onProgress = { done, _ -> progress += done }))
        assertTrue(progress.first() > half)
        // Once the catalog is imported, a further run is expected to return null.
        assertNull(downloader.run())
    }

    @Test
    fun aRestrictedInviteSeesOnlyItsLibrary() = runBlocking<Unit> {
        val catalog = synced(FRIEND_CODE)
        // songCount is polled until it shows the five-song library, which may settle after synced
        // returns.
        until { catalog.songCount.value == 5 }
        assertTrue(catalog.restricted.value)
        // An empty SongQuery lists every song the invite can see.
        assertEquals(listOf("10001", "10002", "10003", "10004", "10010"), numbers(catalog.search(SongQuery())).sorted())
        // S002 has four songs in the full catalog (see the browse test), but only two of them are
        // in this library.
        assertEquals(listOf("10002", "10010"), numbers(catalog.singerSongs("S002")).sorted())
    }

    @Test
    fun searchFindsTitlesAcrossScriptsByInitialsLanguageAndLength() = runBlocking<Unit> {
        val catalog = synced()
        // The Simplified input and the initials ylx both find only 10002, whose title is 夜來香的街.
        assertEquals(listOf("10002"), numbers(catalog.search(SongQuery("夜来香"))))
        assertEquals(listOf("10002"), numbers(catalog.search(SongQuery("ylx"))))
        // A language filter without text keeps the store's order, with 10010 ahead of 10003.
        assertEquals(listOf("10010", "10003"), numbers(catalog.search(SongQuery(language = "粵語"))))
        // 10010 is the only title one character long, which matches the first group, length 1 with
        // count 1.
        assertEquals(listOf("10010"), numbers(catalog.search(SongQuery(titleLength = 1))))
        assertEquals(TitleLengthGroup(1, 1), catalog.titleLengths().first())
    }

    @Test
    fun browseGivesSingersPlaylistsLanguagesNewSongsAndPhotos() = runBlocking<Unit> {
        val catalog = synced()
        assertEquals(listOf("S006"), catalog.singers(SingerQuery(region = SingerRegion.JP_KR)).map { it.number })
        assertEquals(listOf("S003", "S005"), catalog.singers(SingerQuery(type = SingerType.GROUP)).map { it.number })
        assertEquals(listOf("10002", "10008", "10010", "10011"), numbers(catalog.singerSongs("S002")).sorted())
        val chart = catalog.playlists(PlaylistKind.CHART)
        assertEquals(listOf("R01", "R02"), chart.map { it.number })
        // chart[1] is R02, and its songs come back in playlist order, unsorted.
        assertEquals(listOf("10003", "10010"), numbers(catalog.playlistSongs(chart[1])))
        assertEquals(listOf("T01", "T02"), catalog.playlists(PlaylistKind.THEME).map { it.number })
        assertEquals("國語", catalog.languages().first())
        assertEquals(listOf("10006"), numbers(catalog.languageSongs("日語")))
        assertEquals("10007", catalog.newSongs().first().number)
        assertNotNull(catalog.singerImages.load("S001", 64))
        // A singer without an image gives null instead of an error.
        assertNull(catalog.singerImages.load("S003", 64))
    }

    @Test
    fun titlesShowInTheScriptOfTheAppLanguage() = runBlocking<Unit> {
        val catalog = synced()
        val titles = listOf("10001", "10002").map { catalog.song(it)!!.name }
        // contentScriptFor turns the first app locale into a script (see ContentScriptTest), and
        // each stored title is converted to that script.
        fun shown() = titles.map { parts.zh.convert(it, contentScriptFor(AppCompatDelegate.getApplicationLocales()[0]!!)) }
        // AppCompat reaches the per-app locale through a live activity, as in Settings.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        AppLanguage.ZH_CN.apply()
        assertEquals(AppLanguage.ZH_CN, AppLanguage.current())
        assertEquals(listOf("海风", "夜来香的街"), shown())
        AppLanguage.ZH_TW.apply()
        assertEquals(listOf("海風", "夜來香的街"), shown())
        // Going back to SYSTEM and destroying the activity undoes the locale this test set.
        AppLanguage.SYSTEM.apply()
        assertEquals(AppLanguage.SYSTEM, AppLanguage.current())
        activity.destroy()
    }

    @Test
    fun playbackAndReportsReachTheService() = runBlocking<Unit> {
        val catalog = synced()
        catalog.heartbeat(Heartbeat("10001", 5_000, 184_000, true))
        // The heartbeat is read back at once, without polling. The service records it with the
        // invite code the test joined with.
        assertEquals(HomeService.Heartbeat(OWNER_CODE, "10001", 5_000, 184_000, true), standIn.heartbeats.last())
        catalog.prefetch(catalog.song("10007")!!)
        // prefetch works in the background, so the mirror request is polled for.
        until { HomeService.MirrorRequest(OWNER_CODE, "10007") in standIn.mirrorRequests }
        // Any state other than absent shows the mirror has heard of the song.
        assertNotEquals("absent", catalog.mirrorStatus("10007")?.state)
        assertTrue(catalog.mirrorHealth()!!.songsWritable)
        assertEquals(AudioProfile(0, 2.5), catalog.audioProfile(catalog.song("10001")!!))
        // 10001 carries an audio profile in the served data; 10002 has none and gives null.
        assertNull(catalog.audioProfile(catalog.song("10002")!!))
        val shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertEquals(ReportUi.Sent, catalog.submitDeviceReport("""{"model":"robolectric"}""", shot))
        val report = standIn.deviceReports.last()
        // info holds parsed JSON, so the model value prints with its quotes.
        assertEquals(OWNER_CODE to "\"robolectric\"", report.invite to report.info["model"].toString())
        assertNotNull(report.screenshot)
    }

    @Test
    fun aBuiltInBuildSyncsWithItsKeyAndPlaysFromTheNasOnTheLan() = runBlocking<Unit> {
        // What NasConfig.fromBuildConfig reads from BuildConfig.CAROKE_*, set to the stand-in's settings.
        val settings = Properties().apply { File("stubs/data/service.properties").reader().use { load(it) } }
        // The .invalid hosts never resolve, so only the LAN URLs pointing at the local service can
        // answer.
        val builtin = NasConfig(
            remoteUrl = "https://nas.invalid", lanUrl = standIn.url,
            username = settings.getProperty("openlist_username"), password = settings.getProperty("openlist_password"),
            root = settings.getProperty("openlist_root"),
            mirrorUrl = "https://home.invalid", mirrorLanUrl = standIn.url, sharedKey = settings.getProperty("shared_key"),
        )
        // This build never joins, so the sync must run on the shared key alone. A catalogRevision
        // above 0 marks the finished import.
        val catalog = AppParts(app, builtin).catalog
        until { catalog.catalogRevision.value > 0 }
        assertTrue(catalog.nasRoute!!.isOnLan())
        val media = catalog.resolve(catalog.song("10004")!!)
        assertEquals("nas", media.sourceId)
        // The media headers from the NAS route are enough for the stream request to get status
        // 200.
        assertEquals(200, HttpClient(media.headers).stream(media.url) { it.status })
    }
}
