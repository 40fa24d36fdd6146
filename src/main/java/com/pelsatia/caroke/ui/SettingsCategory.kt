/*
 * Enumerates the settings tabs, each pairing a label string resource with an icon; entries and
 * ordinals follow declaration order.
 */
package com.pelsatia.caroke.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Phone
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelsatia.caroke.R
import com.pelsatia.caroke.ui.ktv.KtvIcons

/** 設定頁分類。 */
enum class SettingsCategory(
    val label: Int,
    val icon: ImageVector,
) {
    /**
     * Most tabs use app icons from KtvIcons; REMOTE and ABOUT use stock Material filled icons.
     */
    APPEARANCE(R.string.settings_tab_appearance, KtvIcons.palette),
    SPLASH(R.string.settings_tab_splash, KtvIcons.autoAwesome),
    PLAYBACK(R.string.settings_tab_playback, KtvIcons.tune),
    REMOTE(R.string.settings_tab_remote, Icons.Filled.Phone),
    LIBRARY(R.string.settings_tab_library, KtvIcons.libraryMusic),
    ABOUT(R.string.settings_tab_about, Icons.Filled.Info),
}
