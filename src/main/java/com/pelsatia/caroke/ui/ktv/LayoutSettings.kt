/*
 * Stores the layout choice as its key string in the private `ui` preferences and reads it back
 * through LayoutChoice.fromKey, so a missing or unknown value reads as AUTO.
 */
package com.pelsatia.caroke.ui.ktv

import android.content.Context
import android.content.SharedPreferences

/**
 * Persisted layout choice — thin reader/writer over the app's `ui` SharedPrefs
 * file.
 */
class LayoutSettings(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("ui", Context.MODE_PRIVATE)

    var choice: LayoutChoice
        get() = LayoutChoice.fromKey(prefs.getString(KEY_LAYOUT, null))
        set(value) {
            // apply saves to disk in the background, but the getter sees the new value at once.
            prefs.edit().putString(KEY_LAYOUT, value.key).apply()
        }

    private companion object {
        const val KEY_LAYOUT = "layout"
    }
}
