package com.pelsatia.caroke.catalog

/**
 * App 自更新的新版資訊（含 notes）。
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: String,
)
