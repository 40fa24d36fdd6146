/*
 * Keeps the phone keyboard visibility flag in the private "ui" preferences, read and written on
 * each property access.
 */
package com.pelsatia.caroke.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * 手機鍵盤是否顯示的設定。
 *
 * 預設**開**（[shown] = true）。
 */
class PhoneKeyboardSettings(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var shown: Boolean
        get() = prefs.getBoolean(KEY_SHOWN, true)
        set(value) {
            // apply() saves in the background; the next get already returns the new value.
            prefs.edit().putBoolean(KEY_SHOWN, value).apply()
        }

    private companion object {
        const val KEY_SHOWN = "phone_keyboard_shown"
    }
}
