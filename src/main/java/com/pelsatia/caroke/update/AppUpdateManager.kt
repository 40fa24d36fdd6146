/*
 * Runs the app's self-update flow (check, download, install) and publishes each step as an
 * UpdateState through a StateFlow for the UI to observe. A check asks the backend for the latest
 * release and offers it only when its versionCode is newer. A download streams the APK into the
 * updates directory while reporting progress and speed, then hands the file to install. When the
 * install-unknown-apps permission is missing, the release and APK are parked in NeedsPermission
 * until onResume sees the permission granted. Only one check or download runs at a time through
 * the shared job, and dismiss cancels it.
 */
package com.pelsatia.caroke.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.pelsatia.caroke.BuildConfig
import com.pelsatia.caroke.R
import com.pelsatia.caroke.access.accessMessageRes
import com.pelsatia.caroke.catalog.AccessDeniedException
import com.pelsatia.caroke.catalog.AppRelease
import com.pelsatia.caroke.catalog.AppUpdater
import com.pelsatia.caroke.catalog.CatalogException
import com.pelsatia.caroke.catalog.MirrorRoute
import com.pelsatia.caroke.player.SpeedMeter

import java.io.File
import java.util.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App 自我升級的狀態機；後端是 [AppUpdater]。
 *
 * 安裝權限的結果要在 [android.app.Activity.onResume] 才知道，所以狀態住在這裡，
 * 由 [onResume] 把卡在權限上的安裝接回來。
 */
class AppUpdateManager(
    context: Context,
    private val route: () -> MirrorRoute?,
    private val currentVersionCode: Int = BuildConfig.VERSION_CODE,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
) {

    /**
     * Because this is the application context rather than an activity, both startActivity calls
     * below must add FLAG_ACTIVITY_NEW_TASK.
     */
    private val context: Context = context.applicationContext
    /**
     * Holds only the last-check timestamp, which gates the daily check in checkOnStart.
     */
    private val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)

    // 優先用外部目錄，沒有時退回內部 files 目錄。
    private val dir: File = context.getExternalFilesDir(DIR)
        ?: File(context.filesDir, DIR)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * The single job shared by check and download; while it is active, both return early, so at
     * most one of them runs.
     */
    private var job: Job? = null

    // 沒設定來源時回傳 null。
    private fun updater(): AppUpdater? = route()?.let { AppUpdater(it) }

    /**
     * 啟動時的背景檢查；一天最多查一次，而且以靜默模式進行，從不把失敗露出去。
     */
    fun checkOnStart(nowMs: Long = System.currentTimeMillis()) {
        val updater = updater() ?: return
        // 順手清掉下載目錄裡的舊檔。
        scope.launch(Dispatchers.IO) { runCatching { updater.cleanup(dir) } }
        // A missing timestamp reads as 0, so the first start always checks; if the last check was
        // at 1,000 ms and now is 86,000,000 ms, the gap is below 86,400,000, so it is skipped.
        if (nowMs - prefs.getLong(KEY_LAST_CHECK, 0L) < DAY_MS) return
        check(quiet = true)
    }

    fun check(quiet: Boolean = false) {
        val updater = updater()
        if (updater == null) {
            // 只有手動檢查才顯示「沒設定」；啟動時不出聲。
            if (!quiet) _state.value = UpdateState.NotConfigured
            return
        }
        if (job?.isActive == true) return
        // A quiet check leaves the UI in Idle while it runs, so nothing appears unless a newer
        // release turns up.
        _state.value = if (quiet) UpdateState.Idle else UpdateState.Checking
        job = scope.launch {
            // runCatching also swallows the cancellation thrown by withContext, which is why the
            // isActive test comes next.
            val result = runCatching { withContext(Dispatchers.IO) { updater.latest() } }
            // dismiss() cancelled the check: its Idle stays, and no check is recorded.
            if (!isActive) return@launch
            // 失敗也記下時間，避免每次啟動都重查。
            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            _state.value = result.fold(
                onSuccess = { release ->
                    when {
                        // Only a strictly higher versionCode counts; a null release, or one at or
                        // below the installed version, ends as UpToDate, or Idle when quiet.
                        release != null && release.versionCode > currentVersionCode ->
                            UpdateState.Available(release)
                        quiet -> UpdateState.Idle
                        else -> UpdateState.UpToDate
                    }
                },
                onFailure = { e ->
                    log.warning("檢查更新失敗：${e.message}")
                    if (quiet) UpdateState.Idle else UpdateState.Failed(describe(e))
                },
            )
        }
    }

    fun download(release: AppRelease) {
        val updater = updater() ?: return
        if (job?.isActive == true) return
        // Published before the first progress callback so the UI switches at once, using the
        // release's declared size as the total.
        _state.value = UpdateState.Downloading(
            release = release, done = 0, total = release.sizeBytes, bytesPerSec = 0,
        )
        job = scope.launch {
            // 速度用前後兩次回報的位元組數差分算。
            var lastBytes = -1L
            val speed = SpeedMeter()
            val apk = try {
                withContext(Dispatchers.IO) {
                    updater.download(
                        release, dir,
                        cancelled = { !isActive }, // 協程取消時停止下載
                        onProgress = { done, total ->
                            val now = System.currentTimeMillis()
                            if (lastBytes >= 0) speed.add(done - lastBytes, now)
                            lastBytes = done
                            _state.value = UpdateState.Downloading(
                                release = release, done = done, total = total,
                                bytesPerSec = speed.bytesPerSec(now),
                            )
                        },
                    )
                }
            } catch (e: CatalogException) {
                // 已取消時不顯示錯誤畫面。
                if (isActive) _state.value = UpdateState.Failed(describe(e))
                return@launch
            }
            // Runs back on the scope's dispatcher, Main by default, after the IO work has returned
            // the file.
            install(release, apk)
        }
    }

    fun dismiss() {
        // A cancelled check or download sees isActive false and returns without overwriting the
        // Idle set here.
        job?.cancel()
        _state.value = UpdateState.Idle
    }

    /**
     * Before API 26 there is no per-app install permission, so installing is always allowed there.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * 打開「允許安裝來自此來源」設定頁；系統版本太舊或找不到設定頁時回傳 false。
     */
    fun openPermissionSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try { context.startActivity(intent); true } catch (e: ActivityNotFoundException) { false }
    }

    /**
     * 交給系統安裝器；還沒有安裝權限時改為 [UpdateState.NeedsPermission]，留待 [onResume] 續裝。
     */
    fun install(release: AppRelease, apk: File) {
        if (!canInstall()) {
            _state.value = UpdateState.NeedsPermission(release, apk)
            return
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // authority 是 ${applicationId}.updates。
            FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        } else {
            Uri.fromFile(apk)
        }
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Installing only means the installer screen was launched, not that the install finished.
        _state.value = try {
            context.startActivity(intent)
            UpdateState.Installing(release, apk)
        } catch (e: ActivityNotFoundException) {
            // 沒有能處理 APK 的安裝器。
            UpdateState.Failed(context.getString(R.string.update_no_installer))
        }
    }

    /**
     * 從設定頁回來時，若權限已經打開，就把卡在 [UpdateState.NeedsPermission] 的安裝接回來。
     */
    fun onResume() {
        val s = _state.value
        // If the permission is still off, the state stays NeedsPermission and the user can try
        // again.
        if (s is UpdateState.NeedsPermission && canInstall()) install(s.release, s.apk)
    }

    /**
     * An access denial is mapped to a localized message; any other error uses its message, or an
     * empty string when there is none.
     */
    private fun describe(e: Throwable?): String = when (e) {
        is AccessDeniedException -> context.getString(accessMessageRes(e.code))
        else -> e?.message.orEmpty()
    }

    private companion object {
        val log: Logger = Logger.getLogger("AppUpdateManager")
        const val DIR = "updates"
        const val KEY_LAST_CHECK = "last_check"
        /**
         * 86,400,000 ms, the minimum gap between startup checks.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
