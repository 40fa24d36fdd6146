package com.pelsatia.caroke.remote

import androidx.compose.runtime.Immutable

/** 手機遠端點歌設定。 */
@Immutable
data class RemotePrefs(
    val enabled: Boolean = true,
    val qrPlacement: QrPlacement = QrPlacement.HOME,
    val fxEnabled: Boolean = true,
    val fxVolume: Int = 70,
    val marqueeEnabled: Boolean = true,
)
