/*
 * Persists the chosen skin and song list style as their string keys in the private "ui"
 * preferences. Every read converts the stored key back through that type's fromKey.
 */
package com.pelsatia.caroke.ui.ktv

import android.content.Context
import android.content.SharedPreferences

/**
 * KTV 介面的個人喜好（外觀、歌單樣式），存在 SharedPreferences "ui"。
 */
class KtvSkinSettings(context: Context) {
    /**
     * Preferences are opened from the application context, so the instance keeps no reference to
     * the context it was given.
     */
    private val prefs = context.applicationContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var skin: KtvSkin
        get() = KtvSkin.fromKey(prefs.getString(KEY_SKIN, null))
        set(value) {
            // apply() commits to disk asynchronously, but a following read of skin already returns
            // the new value from the in-memory preferences.
            prefs.edit().putString(KEY_SKIN, value.key).apply()
        }

    var songStyle: SongListStyle
        get() = SongListStyle.fromKey(prefs.getString(KEY_SONG_STYLE, null))
        set(value) {
            prefs.edit().putString(KEY_SONG_STYLE, value.key).apply()
        }

    private companion object {
        const val KEY_SKIN = "ktv_skin"
        const val KEY_SONG_STYLE = "ktv_song_style"
    }
}
