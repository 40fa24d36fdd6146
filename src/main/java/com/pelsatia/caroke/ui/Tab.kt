/*
 * Maps each navigation tab to a string resource id for its label and a Material icon. The
 * declaration order fixes each entry's ordinal and its position in the enum's entries.
 */
package com.pelsatia.caroke.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

import com.pelsatia.caroke.R

/**
 * Navigation tabs: Songs / Browse / Queue / Settings, each with a label string and an icon.
 */
internal enum class Tab(@StringRes val label: Int, val icon: ImageVector) {
    SONGS(R.string.nav_songs, Icons.Filled.Search),
    BROWSE(R.string.nav_browse, Icons.Filled.Star),
    /**
     * The auto-mirrored list icon flips horizontally in right-to-left layouts, unlike the other
     * three icons.
     */
    QUEUE(R.string.nav_queue, Icons.AutoMirrored.Filled.List),
    SETTINGS(R.string.nav_settings, Icons.Filled.Settings),
}
