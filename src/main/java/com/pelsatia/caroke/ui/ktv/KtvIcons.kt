/*
 * Gives the KTV and settings screens one named place to fetch their Material icons, so a screen
 * asks for KtvIcons.mic rather than for a specific Icons set. Every property is a getter with no
 * backing field and returns the library's vector on each read. The object therefore holds no state
 * and needs no setup or call order. Swapping an icon across every screen that uses it means
 * changing only the right-hand side of one line here.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerticalAlignTop
import androidx.compose.ui.graphics.vector.ImageVector

/** KTV 與設定畫面共用的 Material 圖示（flat／sharp 為降 Key／升 Key）。 */
object KtvIcons {
    val musicNote: ImageVector get() = Icons.Filled.MusicNote
    /**
     * TrendingUp and QueueMusic come from the AutoMirrored set, which flips the drawing
     * horizontally in right-to-left layouts; every other icon here is drawn the same way in either
     * direction.
     */
    val trendingUp: ImageVector get() = Icons.AutoMirrored.Filled.TrendingUp
    val translate: ImageVector get() = Icons.Filled.Translate
    val history: ImageVector get() = Icons.Filled.History
    val verticalAlignTop: ImageVector get() = Icons.Filled.VerticalAlignTop
    val queueMusic: ImageVector get() = Icons.AutoMirrored.Filled.QueueMusic
    val mic: ImageVector get() = Icons.Filled.Mic
    val micOff: ImageVector get() = Icons.Filled.MicOff
    val pause: ImageVector get() = Icons.Filled.Pause
    val skipNext: ImageVector get() = Icons.Filled.SkipNext
    val replay: ImageVector get() = Icons.Filled.Replay
    /**
     * Flat and sharp reuse the plain down and up keyboard arrows rather than music symbols, so on
     * screen they look like ordinary arrows.
     */
    val flat: ImageVector get() = Icons.Filled.KeyboardArrowDown
    val sharp: ImageVector get() = Icons.Filled.KeyboardArrowUp
    val fullscreen: ImageVector get() = Icons.Filled.Fullscreen
    val thumbUp: ImageVector get() = Icons.Filled.ThumbUp
    val thumbDown: ImageVector get() = Icons.Filled.ThumbDown
    val autoAwesome: ImageVector get() = Icons.Filled.AutoAwesome
    val libraryMusic: ImageVector get() = Icons.Filled.LibraryMusic
    val palette: ImageVector get() = Icons.Filled.Palette
    val systemUpdate: ImageVector get() = Icons.Filled.SystemUpdate
    val tune: ImageVector get() = Icons.Filled.Tune
}
