package com.pelsatia.caroke.update

import android.app.Application
import android.os.Looper.getMainLooper
import android.provider.OpenableColumns
import com.pelsatia.caroke.AppParts
import com.pelsatia.caroke.OWNER_CODE
import com.pelsatia.caroke.until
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

    @Test
    fun aNewerReleaseIsDownloadedVerifiedAndInstalledOnceAllowed() {
        val updates = AppParts(app).apply { join(OWNER_CODE) }.updates
        updates.check()
        until { updates.state.value is UpdateState.Available }
        val release = (updates.state.value as UpdateState.Available).release
        assertEquals(629, release.versionCode)
        updates.download(release)
        // Only the download's start: idle() would also take a download finished meanwhile, past its last progress.
        shadowOf(getMainLooper()).runOneTask()
        // The last progress stays shown until the main looper takes the finished download.
        until(idle = false) { (updates.state.value as? UpdateState.Downloading)?.percent == 100 }
        until { updates.state.value is UpdateState.NeedsPermission }
        val waiting = updates.state.value as UpdateState.NeedsPermission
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

    @Test
    fun aCheckDismissedWhileRunningStaysIdle() {
        val updates = AppParts(app).apply { join(OWNER_CODE) }.updates
        updates.check()
        // The check starts and waits on the service; then the user closes it.
        shadowOf(getMainLooper()).runOneTask()
        updates.dismiss()
        repeat(50) { Thread.sleep(20); shadowOf(getMainLooper()).idle() }
        assertEquals(UpdateState.Idle, updates.state.value)
    }
}
