package com.pelsatia.caroke.update

import android.app.Application
import android.os.Looper.getMainLooper
import android.provider.OpenableColumns
import com.pelsatia.caroke.AppParts
import com.pelsatia.caroke.OWNER_CODE
import com.pelsatia.caroke.catalog.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J24: a newer release from the stand-in service, downloaded, checked and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Waits for [ok] to give a value, running the main looper between looks when [idle]. */
    private fun <T : Any> until(idle: Boolean = true, ok: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            if (idle) shadowOf(getMainLooper()).idle()
            ok()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndInstalledOnceAllowed() {
        val updates = AppParts(app).apply { join(OWNER_CODE) }.updates
        updates.check()
        val release = until { (updates.state.value as? UpdateState.Available)?.release }
        assertEquals(629, release.versionCode)
        updates.download(release)
        shadowOf(getMainLooper()).idle()
        // The last progress stays shown until the main looper takes the finished download.
        until(idle = false) { (updates.state.value as? UpdateState.Downloading)?.takeIf { it.percent == 100 } }
        val waiting = until { updates.state.value as? UpdateState.NeedsPermission }
        assertEquals(release.sha256, AppUpdater.sha256(waiting.apk))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        updates.onResume()
        assertEquals(UpdateState.Installing(release, waiting.apk), updates.state.value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The provider of the manifest serves the downloaded file under that uri.
        val size = app.contentResolver.query(intent.data!!, arrayOf(OpenableColumns.SIZE), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        assertEquals(release.sizeBytes, size)
    }
}
