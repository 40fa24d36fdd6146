/*
 * Lists the song-list board styles. Each entry has a stored key and label and description string
 * resources. resolve turns FOLLOW into a concrete style chosen by the skin, and fromKey maps a
 * stored key back to an entry, falling back to TICKET.
 */
package com.pelsatia.caroke.ui.ktv

import androidx.annotation.StringRes
import com.pelsatia.caroke.R

// 點歌區「歌單看板」風格。FOLLOW 跟隨皮膚；其餘為設計包的具體版型。
enum class SongListStyle(
    val key: String,
    @param:StringRes val label: Int,
    @param:StringRes val desc: Int,
) {
    FOLLOW("follow", R.string.song_style_follow, R.string.song_style_follow_desc),
    NEON_SIGN("neon_sign", R.string.song_style_neon_sign, R.string.song_style_neon_sign_desc),
    TICKET("ticket", R.string.song_style_ticket, R.string.song_style_ticket_desc),
    LYRIC("lyric", R.string.song_style_lyric, R.string.song_style_lyric_desc),
    CLASSIC("classic", R.string.song_style_classic, R.string.song_style_classic_desc),
    ;

    // 解析「跟隨皮膚」→ 實際版型；非跟隨則就是自己
    fun resolve(skin: KtvSkin): SongListStyle =
        when (this) {
            // FOLLOW maps by skin: NEON gives NEON_SIGN, VINYL gives TICKET, AURORA gives LYRIC;
            // with no else branch this must cover every KtvSkin case.
            FOLLOW -> when (skin) {
                KtvSkin.NEON -> NEON_SIGN
                KtvSkin.VINYL -> TICKET
                KtvSkin.AURORA -> LYRIC
            }
            else -> this
        }

    companion object {
        /**
         * A null key or an unmatched key such as "retro" returns DEFAULT; "follow" returns FOLLOW
         * unresolved.
         */
        fun fromKey(
            key: String?,
        ): SongListStyle = entries.firstOrNull { it.key == key } ?: DEFAULT

        /**
         * DEFAULT is concrete, so resolve on it returns itself.
         */
        val DEFAULT = TICKET
    }
}
