/*
 * Models each stage of an app update as one sealed state, so a `when` over it must cover every
 * case. Later states carry the release, and the downloaded apk stays attached while installing or
 * awaiting permission.
 */
package com.pelsatia.caroke.update

import com.pelsatia.caroke.catalog.AppRelease
import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState // 尚未檢查
    data object Checking : UpdateState // 檢查中
    data object NotConfigured : UpdateState // 尚未設定更新來源
    data object UpToDate : UpdateState // 已是最新版
    data class Available(
        val release: AppRelease,
    ) : UpdateState

    data class Downloading(
        val release: AppRelease,
        val done: Long,
        val total: Long,
        val bytesPerSec: Long,
    ) : UpdateState {
        /**
         * Integer percent, truncated: done 512 of total 2048 gives 25, and a total of 0 or less
         * gives 0 instead of dividing by zero.
         */
        val percent: Int get() = if (total > 0) (done * 100 / total).toInt() else 0
    }

    data class Installing(
        val release: AppRelease,
        val apk: File,
    ) : UpdateState

    data class NeedsPermission(
        val release: AppRelease,
        val apk: File,
    ) : UpdateState // 需取得安裝權限
    data class Failed(
        val message: String,
    ) : UpdateState
}
