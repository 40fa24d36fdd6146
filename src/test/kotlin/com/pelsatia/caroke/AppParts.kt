package com.pelsatia.caroke

import android.app.Application
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.os.LocaleListCompat
import com.pelsatia.caroke.access.AccessManager
import com.pelsatia.caroke.catalog.AndroidSqlDatabase
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.contentScriptFor
import com.pelsatia.caroke.catalog.toCatalogSong
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.stubs.HomeService
import com.pelsatia.caroke.update.AppUpdateManager
import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The stand-in home service of stubs/, started once for the job tests. */
val standIn: HomeService by lazy { HomeService.start() }

const val OWNER_CODE = "HQME-HQME-2345-6789"
const val FRIEND_CODE = "FRND-KTV2-3456-789A"

/** CarokeApp's services, built as CarokeApp builds them, for tests that run on a plain Application. */
class AppParts(app: Application, builtin: NasConfig = NasConfig.fromBuildConfig()) {
    val zh: ZhConverter by lazy { ZhConverter.fromClasspath() }
    val access: AccessManager by lazy { AccessManager(app, builtin) }
    val catalog: CatalogRepository by lazy {
        CatalogRepository(AndroidSqlDatabase(app), zh, access.config.value, File(app.noBackupFilesDir, "catalog"))
            .also { access::onChange.set(it::reconfigure) }
    }
    val updates: AppUpdateManager by lazy { AppUpdateManager(app, { catalog.mirrorRoute }) }
    val playback: QueuePlayback by lazy {
        val locale = AppCompatDelegate.getApplicationLocales()[0]
            ?: LocaleListCompat.getAdjustedDefault()[0]
            ?: Locale.getDefault()
        QueuePlayback(
            app,
            zh,
            contentScriptFor(locale),
            resolve = { catalog.resolve(it.toCatalogSong()) },
            prefetch = { catalog.prefetch(it.toCatalogSong()) },
            heartbeat = { catalog.heartbeat(it) },
            audioProfile = { catalog.audioProfile(it.toCatalogSong()) },
        )
    }

    /** The invite screen's confirm: prepare, verify against the stand-in, save. */
    fun join(code: String, server: String = standIn.url) = runBlocking {
        val invite = access.prepare(code, server)!!
        access.verify(invite).also { access.save(invite) }
    }
}

/** Waits up to 30 s for [ok], running the main looper between looks unless [idle] is false. */
fun until(idle: Boolean = true, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        if (idle) shadowOf(getMainLooper()).idle()
        if (ok()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** The Compose views under [view] (the activity's decor view). */
fun composeRoots(view: View): List<RootForTest> = if (view is RootForTest) listOf(view)
    else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } }.orEmpty()

/** The Compose semantics nodes under [view], read as the UI tests read them. */
fun semanticsNodes(view: View): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
    return composeRoots(view).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** The texts on screen under [view]: labels, then the text fields' contents. */
fun screenTexts(view: View): List<String> = semanticsNodes(view).flatMap { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
}
