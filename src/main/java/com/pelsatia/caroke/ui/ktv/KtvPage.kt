/*
 * Models each screen of the KTV interface as a sealed set of pages. Some pages are singletons, and
 * others carry a length, singer, playlist kind, playlist or language. The companion turns pages
 * into string keys and back. Only argument-free pages and Lists survive the round trip. Any Lists
 * whose kind is not CHART is keyed "themes", which reads back as THEME.
 */
package com.pelsatia.caroke.ui.ktv

import com.pelsatia.caroke.catalog.Playlist
import com.pelsatia.caroke.catalog.PlaylistKind
import com.pelsatia.caroke.catalog.Singer

sealed interface KtvPage {
    data object Home : KtvPage
    data object Songs : KtvPage
    data object TitleLengths : KtvPage
    data class TitleLengthSongs(val length: Int) : KtvPage
    data object Singers : KtvPage
    data class SingerSongs(val singer: Singer) : KtvPage
    data object NewSongs : KtvPage
    data class Lists(val kind: PlaylistKind) : KtvPage
    data class PlaylistSongs(val playlist: Playlist) : KtvPage
    data object Languages : KtvPage
    /** 語系歌曲清單。 */
    data class LanguageSongs(val language: String) : KtvPage
    data object Queue : KtvPage
    data object History : KtvPage
    data object Settings : KtvPage

    companion object {
        // 頁面對應的字串鍵；帶參數的頁面沒有鍵，回傳 null。
        fun key(page: KtvPage): String? = when (page) {
            Home -> "home"; Songs -> "songs"; TitleLengths -> "titles"; Singers -> "singers"
            is Lists -> if (page.kind == PlaylistKind.CHART) "charts" else "themes"
            Languages -> "languages"; NewSongs -> "new"; Queue -> "queue"; History -> "history"; Settings -> "settings"
            else -> null
        }

        /**
         * Unknown strings yield null. Pages that carry a length, singer, playlist or language can
         * never be rebuilt from a key.
         */
        fun fromKey(key: String): KtvPage? = when (key) {
            "home" -> Home; "songs" -> Songs; "titles" -> TitleLengths; "singers" -> Singers
            "new" -> NewSongs; "charts" -> Lists(PlaylistKind.CHART); "themes" -> Lists(PlaylistKind.THEME)
            "languages" -> Languages; "queue" -> Queue; "history" -> History; "settings" -> Settings
            else -> null
        }
    }
}
