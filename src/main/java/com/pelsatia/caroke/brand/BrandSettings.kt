package com.pelsatia.caroke.brand

import android.content.Context
import android.content.SharedPreferences

/** Local preferences: which tagline to show, and whether the splash plays its sound. */
class BrandSettings(context: Context) {
    /**
     * Using the application context keeps the preferences from holding on to an Activity.
     */
    private val prefs = context.applicationContext.getSharedPreferences("brand", Context.MODE_PRIVATE)

    /** The fixed tagline, or null to pick one at random each launch (stored as "random"). */
    var tagline: Tagline?
        get() = Tagline.fromKey(prefs.getString(KEY_TAGLINE, null))
        set(value) { prefs.edit().putString(KEY_TAGLINE, value?.key ?: RANDOM).apply() }

    /** The tagline to show this launch: the fixed one, or a random pick given the last one shown. */
    fun nextTagline(): Tagline =
        tagline ?: Tagline.random(Tagline.fromKey(prefs.getString(KEY_LAST, null)))
            .also { prefs.edit().putString(KEY_LAST, it.key).apply() }

    /**
     * When nothing has been stored yet, sound is on.
     */
    var splashSound: Boolean
        get() = prefs.getBoolean(KEY_SOUND, true)
        set(value) { prefs.edit().putBoolean(KEY_SOUND, value).apply() }

    private companion object {
        const val KEY_TAGLINE = "tagline"
        /**
         * Only the random branch of nextTagline writes this key, because .also binds tighter than
         * the elvis. A fixed tagline is never recorded.
         */
        const val KEY_LAST = "last_tagline"
        const val KEY_SOUND = "splash_sound"
        /**
         * Stored in place of a key when tagline is set to null.
         */
        const val RANDOM = "random"
    }
}
