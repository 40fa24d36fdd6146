package com.pelsatia.caroke

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.pelsatia.caroke.access.AccessManager
import com.pelsatia.caroke.brand.SplashController
import com.pelsatia.caroke.catalog.AndroidSqlDatabase
import com.pelsatia.caroke.catalog.CatalogRepository
import com.pelsatia.caroke.catalog.NasConfig
import com.pelsatia.caroke.catalog.contentScriptFor
import com.pelsatia.caroke.catalog.toCatalogSong
import com.pelsatia.caroke.queue.QueuePlayback
import com.pelsatia.caroke.remote.RemoteHub
import com.pelsatia.caroke.update.AppUpdateManager
import com.pelsatia.caroke.zh.ZhConverter
import java.io.File
import java.util.Locale

/**
 * Process-wide composition root: one lazily created instance of each shared service.
 *
 * [catalog] starts from the connection [access] reports when it is created and follows
 * every change afterward.
 */
class CarokeApp : Application() {
    /** Loaded once from the classpath and shared. */
    val zh: ZhConverter by lazy { ZhConverter.fromClasspath() }

    val access: AccessManager by lazy { AccessManager(this, NasConfig.fromBuildConfig()) }

    val catalog: CatalogRepository by lazy {
        // Built from the config current at first access, then reconfigure is registered so every
        // later change reaches this instance.
        CatalogRepository(AndroidSqlDatabase(this), zh, access.config.value, File(noBackupFilesDir, "catalog"))
            .also { access.onChange = it::reconfigure }
    }

    /** One splash controller for the whole process. */
    val splash: SplashController by lazy { SplashController(this) }

    /**
     * The lambda keeps catalog from being created until a mirror route is first asked for.
     */
    val updates: AppUpdateManager by lazy { AppUpdateManager(this, { catalog.mirrorRoute }) }

    /** One queue and transport for the whole process. */
    val playback: QueuePlayback by lazy {
        // Per-app locale first, then the adjusted system list, then the JVM default, so a content
        // script is always chosen.
        val locale = AppCompatDelegate.getApplicationLocales()[0]
            ?: LocaleListCompat.getAdjustedDefault()[0]
            ?: Locale.getDefault()
        // The script is fixed when playback is first created, so a later language change does not
        // reach it. The lambdas touch catalog only when called.
        QueuePlayback(
            this,
            zh,
            contentScriptFor(locale),
            resolve = { catalog.resolve(it.toCatalogSong()) },
            prefetch = { catalog.prefetch(it.toCatalogSong()) },
            heartbeat = { catalog.heartbeat(it) },
            audioProfile = { catalog.audioProfile(it.toCatalogSong()) },
        )
    }

    /** Remote-control hub, shared by the whole process. */
    val remote: RemoteHub by lazy { RemoteHub(this, catalog, playback, zh) }
}
